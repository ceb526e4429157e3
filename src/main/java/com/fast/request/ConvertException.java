package com.fast.request;

/**
 * A request body or response that could not be converted.
 */
public class ConvertException extends RequestException {

    public ConvertException(String message) {
        super(message);
    }

    public ConvertException(Throwable cause) {
        super(cause);
    }
}
