/*
 * Performs HTTP requests through an OkHttp client, asynchronously by default, with a blocking form
 * built on top. The callback form of execute builds one client per instance the first time it runs
 * and maps each parameter to a header. For POST and PUT it attaches the value as the body,
 * encrypted when an encryptor is set, and then enqueues the call. OkHttp's callback undoes the
 * body's content encoding, applies any decryptor and hands a Response to the caller. The blocking
 * execute runs the callback form inside a Sync task and waits for whichever outcome is passed to
 * notice.
 */
package com.fast.request.requests;

import com.fast.request.ConvertException;
import com.fast.request.Request;
import com.fast.request.RequestException;
import com.fast.request.Security;
import com.fast.request.responses.Response;
import com.fast.tool.IO;
import com.fast.tool.Sync;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipInputStream;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

public class OKUrlRequest extends Request.RequestBase<InputStream,InputStream> {

    /**
     * Millisecond defaults, used when the ConnectTimeout or ReadTimeout setups are absent.
     */
    private static final int CONNECTION_TIMEOUT = 10000;
    private static final int READ_WRITE_TIMEOUT = 20000;
    /**
     * Built on the first execute from the timeout and connection setups.
     */
    private OkHttpClient client;


    public OKUrlRequest(String url){
        this();
        this.url(url);
    }

    public OKUrlRequest(){

    }

    /**
     * Returns whatever security() last set, or null when it was never called.
     */
    public Security getSecurity() {
        return _security;
    }

    @Override
    public Response<InputStream> execute()throws RequestException{
        try {
            // runs the asynchronous request and hands its outcome back to the waiting caller
            class ExecuteTask  extends Sync.SyncCaller<Response<InputStream>>{
                @Override
                public void run (){
                    OKUrlRequest.this.execute(new Request.Callback<Response<InputStream>>() {
                        @Override
                        public void onError(Throwable e) {
                            ExecuteTask.this.notice(e);
                        }

                        @Override
                        public void onResponse(Response<InputStream> inputStreamResponse) {
                            ExecuteTask.this.notice(inputStreamResponse);
                        }
                    });

                }
            }
            // Blocks for at most 20000 passed as READ_WRITE_TIMEOUT; a null result means a timeout
            // or no response and becomes an error.
            final Response<InputStream> inputStreamResponse= Sync.run(new ExecuteTask()).waitFor(READ_WRITE_TIMEOUT);
            if(inputStreamResponse == null){
                throw new RequestException("request failed "+ url());
            }
            return inputStreamResponse;
        }catch (Throwable e){
            throw new RequestException(e);
        }
    }

    @Override
    public void execute(final Request.Callback<Response<InputStream>> caller){
        try{
            // The client is created only once per instance, so timeout or ConnectionMax setups
            // changed after the first execute do not affect it.
            if(client == null){
                // The pool keeps up to ConnectionMax idle connections, 8 by default, each for 15
                // seconds.
                client = new OkHttpClient.Builder()
                        .connectTimeout(getSetup("ConnectTimeout", CONNECTION_TIMEOUT),TimeUnit.MILLISECONDS)
                        .readTimeout(getSetup("ReadTimeout", READ_WRITE_TIMEOUT),TimeUnit.MILLISECONDS)
                        .connectionPool(new ConnectionPool(getSetup("ConnectionMax", 8), 15, TimeUnit.SECONDS))
                        .build();
            }
            final okhttp3.Request.Builder req = new okhttp3.Request.Builder().url(url());
            for (String key:parameters()){
                // header replaces any earlier value under the same name, so each parameter key
                // yields exactly one header.
                req.header(key,getParameter(key,null));
            }
            // POST and PUT attach a body, as in the HttpURLConnection version; other methods such
            // as DELETE go without one.
            final String method = getSetup(Request.Method.key(),Request.Method.Get.value());
            if (Request.Method.Post.value().equals(method) || Request.Method.Put.value().equals(method)){
                try{
                    InputStream data = value();
                    if(getSecurity() != null && getSecurity().getEncrypt() != null){
                        data = getSecurity().getEncrypt().convert(data);
                    }
                    // The whole body is read into memory before sending, and its media type comes
                    // from the Content-Type parameter.
                    req.method(method, RequestBody.create(MediaType.parse(getParameter("Content-Type","")), IO.readBytes(data)));
                }finally {
                    // The stream from value() is closed whether or not encrypting or reading it
                    // succeeded.
                    value().close();
                }
            } else {
                // Methods other than POST and PUT, GET included, are built with a null body.
                req.method(method, null);
            }
            // enqueue returns at once, and the outcome reaches the caller later on an OkHttp
            // dispatcher thread.
            client.newCall(req.build()).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Network failures, timeouts and cancelled calls arrive here.
                    if (caller != null){
                        caller.onError(e);
                    }
                }

                @Override
                public void onResponse(Call call, okhttp3.Response response) throws IOException {
                    final String type=response.header("Content-Encoding");
                    InputStream input=response.body().byteStream();
                    if(type != null){
                        // Matching ignores case and surrounding spaces; an unrecognised encoding
                        // leaves the raw body stream.
                        if("gzip".equals(type.toLowerCase().trim())){
                            input=new GZIPInputStream(input);
                        }else if("deflate".equals(type.toLowerCase().trim())){
                            input=new InflaterInputStream(input);
                        }else if("zip".equals(type.toLowerCase().trim())){
                            input=new ZipInputStream(input);
                        }
                    }
                    // in starts as the decoded stream and is replaced by the decryptor's output
                    // when one is set.
                    InputStream in=input;
                    if(getSecurity() != null && getSecurity().getDecrypt() != null){
                        try {
                            in=getSecurity().getDecrypt().convert(input);
                        } catch (ConvertException e) {
                            if (caller != null){
                                caller.onError(e);
                            }
                            return;
                        }
                    }
                    final InputStream finalIn=in;
                    if (caller != null){
                        caller.onResponse(
                                new Response<InputStream>() {
                                    @Override
                                    public String parameter(String name, String def) {
                                        final String value=response.header(name);
                                        if (value == null){
                                            return def;
                                        }
                                        return value;
                                    }

                                    @Override
                                    public int code() {
                                        return response.code();
                                    }

                                    @Override
                                    public String message() {
                                        return response.message();
                                    }

                                    // Returns the same prepared stream on every call; unlike the
                                    // HttpURLConnection version, the status code is not checked
                                    // here.
                                    @Override
                                    public InputStream result() {
                                        return finalIn;
                                    }

                                    @Override
                                    public void close() throws RequestException {
                                        // Closing the OkHttp response also releases its body
                                        // stream and the underlying connection.
                                        response.close();
                                    }
                                }
                        );
                    }
                }
            });
        }catch (Exception e){
            // Failures while building the client or the request, such as a malformed URL or a
            // failing encryptor, go to onError instead of being thrown.
            if (caller != null){
                caller.onError(e);
            }
        }
    }

    private Security _security;
    @Override
    public void security(Security security) {
        _security=security;
    }
}
