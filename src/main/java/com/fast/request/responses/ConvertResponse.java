/*
 * Turns the wrapped response's result into another type through the Converter given to the
 * constructor.
 */
package com.fast.request.responses;

import com.fast.request.Converter;
import com.fast.request.RequestException;

public class ConvertResponse<TResult,TTarget> extends WrapperResponse<TResult,TTarget>{

    private Converter<TResult,TTarget> _converter;

    public ConvertResponse(Converter<TResult,TTarget> converter){
        this._converter=converter;
    }

    @Override
    public TTarget result() throws RequestException {
        // Only exactly 200 passes, so a 201 or 204 throws here.
        if(code() != 200)throw new RequestException("handler error code " + code());
        return _converter.convert(response().result());
    }

}
