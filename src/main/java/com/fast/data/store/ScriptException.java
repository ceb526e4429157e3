/*
 * A checked error about a script, carrying only a message.
 */
package com.fast.data.store;

public class ScriptException extends Exception
{
    public ScriptException(String message)
    {
        super(message);
    }
}
