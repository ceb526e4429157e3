/*
 * A checked exception for data access failures, built from a message, from a message with a cause,
 * or from a cause alone.
 */
package com.fast.data.store;

public class DataContextException extends Exception
{
    public DataContextException(String message)
    {
        super(message);
    }

    public DataContextException(String message, Throwable ex){
        super(message,ex);
    }

    public DataContextException(Throwable throwable){
        super(throwable);
    }
}
