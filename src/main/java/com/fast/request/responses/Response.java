/*
 * Abstract HTTP response: header lookup with a default, status code and message, a typed result,
 * and a close that frees resources.
 */
package com.fast.request.responses;

import com.fast.request.RequestException;

public abstract class Response<TResult> {

    public abstract String parameter(String name, String def);

    public abstract int code();

    public abstract String message();

    public abstract TResult result()throws RequestException;

    public abstract void close()throws RequestException;

}
