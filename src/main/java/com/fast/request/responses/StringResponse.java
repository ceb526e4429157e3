/*
 * Decodes the wrapped response's stream into a String using the charset given at construction.
 */
package com.fast.request.responses;

import com.fast.request.ConvertException;
import com.fast.request.RequestException;
import com.fast.tool.IO;

import java.io.IOException;
import java.io.InputStream;

public final class StringResponse<TResult> extends WrapperResponse<TResult,String>{

    private String _charset;

    public StringResponse(String charset){
        _charset=charset;
    }

     @Override
    public String result() throws RequestException {
        TResult res=response().result();
        // Only InputStream results can be decoded; anything else raises ConvertException, while
        // read failures become RequestException.
        if(res instanceof InputStream){
            try {
                return IO.readString((InputStream) res,_charset);
            } catch (IOException e) {
                throw new RequestException(e);
            }
        }else{
            throw new ConvertException("not support convert " + res + " to string");
        }
    }
}
