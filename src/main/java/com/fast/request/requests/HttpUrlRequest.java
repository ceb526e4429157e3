/*
 * Sends one blocking HTTP request over HttpURLConnection and returns the outcome as a Response
 * wrapping the body stream. execute opens the connection through getConnection and copies each
 * parameter into a request header. For POST and PUT it also sends the value as the body, encrypted
 * first when an encryptor is set, and then reads the status line. The returned Response reads the
 * body only on the first result call, undoing gzip, deflate or zip encoding before any decryptor
 * runs. close releases the stream and the connection, and the callback form of execute runs the
 * blocking one on the calling thread.
 */
package com.fast.request.requests;

import com.fast.request.Request;
import com.fast.request.RequestException;
import com.fast.request.Security;
import com.fast.request.responses.Response;
import com.fast.tool.IO;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class HttpUrlRequest extends Request.RequestBase<InputStream,InputStream> {

    /**
     * Millisecond defaults, used when no ConnectTimeout or ReadTimeout setup is given.
     */
    private static final int CONNECTION_TIMEOUT = 10000;
    private static final int READ_WRITE_TIMEOUT = 20000;

    public HttpUrlRequest(String url){
        url(url);
    }

    public HttpUrlRequest(){

    }

    @Override
    public Response<InputStream> execute()throws RequestException{
        try {
            final HttpURLConnection connection = getConnection(url());
            // The method setup defaults to GET when none was given.
            final String method= getSetup(Request.Method.key(),Request.Method.Get.value());
            connection.setRequestMethod(method);
            for (String key:parameters()){
                connection.setRequestProperty(key,getParameter(key,null));
            }
            // Only POST and PUT send a body; for any other method value() is neither read nor
            // closed.
            if (Request.Method.Post.value().equals(method) || Request.Method.Put.value().equals(method)){
                connection.setDoOutput(true);
                try {
                    InputStream data= value();
                    // Encryption wraps the body stream before it is copied to the connection's
                    // output.
                    if(_security != null && _security.getEncrypt() != null){
                        data=_security.getEncrypt().convert(data);
                    }
                    IO.write(data, connection.getOutputStream());
                }finally {
                    // The stream from value() is closed even when encrypting or writing throws.
                    value().close();
                }
            }
            // getResponseCode sends the request and reads the status line here, so connection and
            // HTTP errors surface inside execute rather than on the later result call.
            final int code=connection.getResponseCode();
            final String message=connection.getResponseMessage();
            return new Response() {
                private InputStream res;
                @Override
                public String parameter(String name, String def) {
                    final String value=connection.getHeaderField(name);
                    if (value == null){
                        return def;
                    }
                    return value;
                }

                @Override
                public int code() {
                    return code;
                }

                @Override
                public String message() {
                    return message;
                }

                @Override
                public Object result() throws RequestException {
                    // Any 2xx code yields the body; a 404, for example, skips the read and throws
                    // with its code and message.
                    if(code() >= 200 && code() <= 299){
                        try {
                            // The decoded stream is kept in res, so repeated calls return the same
                            // stream object instead of opening a new read.
                            if(res == null){
                                InputStream in=connection.getInputStream();
                                final String type=connection.getHeaderField("Content-Encoding");
                                if(type != null){
                                    // Matching ignores case and surrounding spaces, so " GZIP "
                                    // selects gzip; an unrecognised encoding leaves the raw
                                    // stream.
                                    if("gzip".equals(type.toLowerCase().trim())){
                                        in=new GZIPInputStream(in);
                                    }else if("deflate".equals(type.toLowerCase().trim())){
                                        in=new InflaterInputStream(in);
                                    }else if("zip".equals(type.toLowerCase().trim())){
                                        in=new ZipInputStream(in);
                                    }
                                }
                                // Decryption runs after decompression, so it receives the decoded
                                // bytes.
                                if(_security != null && _security.getDecrypt() != null){
                                    in=_security.getDecrypt().convert(in);
                                }
                                return res=in;
                            } else {
                                return res;
                            }
                        } catch (IOException e) {
                            throw new RequestException(e);
                        }
                    }
                    throw new RequestException("code:"+ code +" message:"+message);
                }

                @Override
                public void close() throws RequestException {
                    try {
                        // Closes the body stream when one was read, then the connection.
                        if (res != null) res.close();
                        connection.disconnect();
                    } catch (IOException e) {
                        throw new RequestException(e);
                    }
                }
            };
        }catch (Exception e){
            // Every failure, checked or runtime, leaves execute as a RequestException that keeps
            // the cause.
            throw new RequestException(e.getMessage(),e);
        }
    }

    @Override
    public void execute(Request.Callback<Response<InputStream>> caller){
        try {
            final Response<InputStream> res= execute();
            if(caller != null){
                caller.onResponse(res);
            }
        } catch (RequestException e) {
            if (caller != null){
                caller.onError(e);
            }
        }
    }

    private synchronized HttpURLConnection getConnection(String url)throws IOException, KeyManagementException, NoSuchAlgorithmException {
        final HttpURLConnection connection= (HttpURLConnection) (new URL(url)).openConnection();
        connection.setReadTimeout(getSetup("ReadTimeout",READ_WRITE_TIMEOUT));
        connection.setConnectTimeout(getSetup("ConnectTimeout",CONNECTION_TIMEOUT));
        connection.setDoInput(true);
        // Asks for the connection not to be kept alive after this exchange.
        connection.setRequestProperty("Connection","close");
        if(url.startsWith("https")){
            final TrustManager trustManager = getSetup("TrustManager",null);
            // without a configured trust manager the platform's default certificate and hostname checks apply
            if (trustManager!=null){
                final HttpsURLConnection https = (HttpsURLConnection) connection;
                final SSLContext sc = SSLContext.getInstance("TLS");
                // The TLS context uses only the configured trust manager, default key managers
                // (null) and a fresh SecureRandom, and its socket factory replaces the default for
                // this connection alone.
                sc.init(null, new TrustManager[]{trustManager}, new SecureRandom());
                https.setSSLSocketFactory(sc.getSocketFactory());
            }
        }
        return connection;
    }

    /**
     * Set through security(); while null, request and response bodies pass through unchanged.
     */
    private Security _security;
    @Override
    public void security(Security security) {
        this._security=security;
    }

}
