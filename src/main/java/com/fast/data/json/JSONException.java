/*
 * A checked exception that carries only a message text and no cause.
 */
package com.fast.data.json;

public class JSONException extends Exception
{
    public JSONException(String message)
    {
        super(message);
    }
}
