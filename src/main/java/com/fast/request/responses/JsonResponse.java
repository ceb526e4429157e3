/*
 * Decodes the wrapped response's stream as text in the given charset and parses it into a
 * JSONObject.
 */
package com.fast.request.responses;

import com.fast.data.json.JSONException;
import com.fast.data.json.JSONObject;
import com.fast.request.ConvertException;
import com.fast.request.RequestException;
import com.fast.tool.IO;

import java.io.IOException;
import java.io.InputStream;

public final class JsonResponse<TResult> extends WrapperResponse<TResult,JSONObject>{

    private String _charset;

    public JsonResponse(String charset){
        _charset=charset;
    }

    @Override
    public JSONObject result() throws RequestException {
        TResult res=response().result();
        if(res instanceof InputStream){
            try {
                // Both a read error and malformed JSON end up as RequestException; only a result
                // that is not an InputStream raises ConvertException.
                return new JSONObject(IO.readString((InputStream) res,_charset));
            }catch (JSONException e){
                throw new RequestException(e);
            }
            catch (IOException e) {
                throw new RequestException(e);
            }
        }else{
            throw new ConvertException("not support convert " + res + " to buffer");
        }
    }
}
