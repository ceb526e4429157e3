/*
 * Reads the wrapped response's result fully into a byte array when that result is an InputStream.
 * Any other result type raises ConvertException, and read errors become RequestException.
 */
package com.fast.request.responses;

import com.fast.request.ConvertException;
import com.fast.request.RequestException;
import com.fast.tool.IO;

import java.io.IOException;
import java.io.InputStream;

public final class BufferResponse<TResult> extends WrapperResponse<TResult,byte[]>{

    @Override
    public byte[] result() throws RequestException {
        TResult res=response().result();
        if(res instanceof InputStream){
            try {
                return IO.readBytes((InputStream) res);
            } catch (IOException e) {
                throw new RequestException(e);
            }
        }else{
            throw new ConvertException("not support convert " + res + " to buffer");
        }
    }
}
