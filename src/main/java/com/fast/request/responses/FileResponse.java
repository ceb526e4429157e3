/*
 * Copies the wrapped response's stream into the file at the given path and returns that File. A
 * result that is not an InputStream raises ConvertException.
 */
package com.fast.request.responses;

import com.fast.request.ConvertException;
import com.fast.request.RequestException;
import com.fast.tool.IO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class FileResponse<TResult> extends WrapperResponse<TResult,File>{

    private String _path;

    public FileResponse(String path){
        _path=path;
    }

    @Override
    public File result() throws RequestException {
        TResult res=response().result();
        if(res instanceof InputStream){
            try {
                // The file is written again from the current stream on each result call, so a
                // second call reads whatever remains of that stream.
                final File file=new File(_path);
                IO.writeTo((InputStream) res,file);
                return file;
            } catch (IOException e) {
                throw new RequestException(e);
            }
        }else{
            throw new ConvertException("not support convert " + res + " to file");
        }
    }
}
