/*
 * Base class for responses that decorate another response: parameter, code, message and close
 * forward to the attached one, so subclasses only supply result.
 */
package com.fast.request.responses;

import com.fast.request.RequestException;

public abstract class WrapperResponse<TResult,TTarget> extends Response<TTarget> {

    /**
     * Must be set through attach before any forwarding method is called, otherwise those calls hit
     * a null reference.
     */
    private Response<TResult> _response;

    public void attach(Response<TResult> response) {
        this._response=response;
    }

    public Response<TResult> response() {
        return _response;
    }

    @Override
    public String parameter(String name, String def) {
        return this._response.parameter(name,def);
    }

    @Override
    public int code() {
        return this._response.code();
    }

    @Override
    public String message() {
        return this._response.message();
    }

    @Override
    public void close() throws RequestException {
        this._response.close();
    }
}
