/*
 * Defines a chainable request abstraction: parameters, setup values, a body value, a URL and
 * security are set first, then the request runs either blocking or through a callback. RequestBase
 * keeps that state in maps and fields for concrete requests. WrapperRequest passes parameters,
 * setup, URL and security on to an attached inner request, which must be attached before any of
 * these calls. RetryRequest and ConvertRequest build on the wrapper to re-run the inner request or
 * to translate its values and responses. The convert builders turn bodies into InputStreams and,
 * through the JSON data mapper, turn streams back into typed objects.
 */
package com.fast.request;

import com.fast.data.DataException;
import com.fast.data.DataMapper;
import com.fast.data.DataTransform;
import com.fast.data.json.JSONItem;
import com.fast.data.json.JsonSource;
import com.fast.request.responses.Response;
import com.fast.tool.IO;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class Request<TValue, TResult> {
    public abstract Request<TValue, TResult> parameter(String key, String value);

    public abstract Request<TValue, TResult> setup(String key, Object value);

    public abstract Response<TResult> execute() throws RequestException;

    public abstract void execute(Callback<Response<TResult>> caller);

    public abstract void url(String url);

    public abstract String url();

    public abstract void value(TValue value) throws ConvertException;

    public abstract void security(Security security);

    public abstract static class RequestBase<TValue, TResult> extends Request<TValue, TResult> {
        /**
         * Query parameters keyed by name; putting an existing key replaces its earlier value.
         */
        private Map<String, String> _params = new HashMap<>();
        /**
         * Free-form setup options, stored untyped and cast back by getSetup.
         */
        private Map<String, Object> _setup = new HashMap<>();
        private TValue _value;
        private String _url;

        @Override
        public Request parameter(String key, String value) {
            _params.put(key, value);
            return this;
        }

        public String getParameter(String key, String def) {
            // containsKey is checked rather than testing the result for null, so a key stored with
            // a null value returns null instead of def.
            if (_params.containsKey(key)) return _params.get(key);
            return def;
        }

        public Set<String> parameters() {
            // Returns the map's live key view, so removing a key from it also removes that
            // parameter.
            return _params.keySet();
        }

        @Override
        public Request setup(String key, Object value) {
            _setup.put(key, value);
            return this;
        }

        public <T> T getSetup(String key, T def) {
            // The cast is unchecked: a stored value of another type fails only where the caller
            // uses the result as T, with a ClassCastException.
            if (_setup.containsKey(key)) return (T) _setup.get(key);
            return def;
        }

        @Override
        public void value(TValue value) {
            _value = value;
        }

        public TValue value() {
            return _value;
        }

        @Override
        public final String url() {
            return _url;
        }

        @Override
        public final void url(String url) {
            _url = url;
        }
    }

    public abstract static class WrapperRequest<TSValue, TValue, TSResult, TResult> extends Request<TValue, TResult> {
        private Request<TSValue, TSResult> _request;

        /**
         * Must be called before any forwarding method, since each forwarding call dereferences the
         * attached request.
         */
        public final WrapperRequest attach(Request<TSValue, TSResult> request) {
            _request = request;
            return this;
        }

        public Request<TSValue, TSResult> request() {
            return _request;
        }

        @Override
        public Request<TValue, TResult> parameter(String key, String value) {
            request().parameter(key, value);
            return this;
        }

        @Override
        public Request<TValue, TResult> setup(String key, Object value) {
            request().setup(key, value);
            return this;
        }

        @Override
        public void url(String url) {
            _request.url(url);
        }

        @Override
        public String url() {
            return _request.url();
        }

        @Override
        public void security(Security security) {
            _request.security(security);
        }
    }

    public interface Callback<TRes> {
        void onError(Throwable error);

        void onResponse(TRes response);
    }

    /**
     * 执行错误，重试
     */
    public static final class RetryRequest<TValue, TResult>
            extends WrapperRequest<TValue, TValue, TResult, TResult> {
        private int _retry = 0;

        private RetryCondition<TResult> _condition;

        /**
         * retry is the total number of attempts, not the number of extra ones: with retry 3 the
         * inner request runs at most three times.
         */
        public RetryRequest(int retry, RetryCondition<TResult> retryCondition) {
            _retry = retry;
            _condition = retryCondition;
        }

        @Override
        public Response<TResult> execute() throws RequestException {
            // With _retry 2, attempt 0 gets a response that needs a retry, so the loop goes on;
            // attempt 1 needs a retry again and, being the last index, throws. A RequestException
            // on an earlier attempt is swallowed and the next attempt starts.
            for (int i = 0; i < _retry; i++) {
                try {
                    Response<TResult> res = request().execute();
                    if (!_condition.meedRetry(res)) return res;
                    if (i == (_retry - 1)) throw new RequestException("retry " + _retry);
                } catch (RequestException ex) {
                    if (i == (_retry - 1)) throw new RequestException("retry " + _retry, ex);
                }
            }
            // Reached only when _retry is zero or negative, because the final attempt always
            // returns or throws.
            throw new RequestException("retry <= 0");
        }

        @Override
        public void execute(Callback<Response<TResult>> caller) {
            request().execute(new Callback<Response<TResult>>() {
                // Counts the failed tries so far; the same callback object is passed to each
                // re-run, so the count carries across them.
                int count = 0;

                @Override
                public void onError(Throwable error) {
                    // With _retry 3, errors at count 0 and count 1 trigger re-runs, and the third
                    // error is handed to the caller.
                    if (count == (_retry - 1)) {
                        if (caller != null) caller.onError(error);
                    } else {
                        ++count;
                        request().execute(this);
                    }
                }

                @Override
                public void onResponse(Response<TResult> tResponse) {
                    // A response that meets the retry condition counts as a failed try.
                    if (_condition.meedRetry(tResponse)) {
                        onError(new RequestException("retry " + _retry));
                    } else if (caller != null) caller.onResponse(tResponse);
                }
            });
        }

        @Override
        public void value(TValue value) throws ConvertException {
            request().value(value);
        }

    }

    public abstract static class ConvertRequest<TSValue, TValue,
            TSResult, TResult> extends WrapperRequest<TSValue, TValue, TSResult, TResult> {
        public abstract TSValue from(TValue value) throws ConvertException;

        public abstract Response<TResult> to(Response<TSResult> response) throws ConvertException;

        @Override
        public Response<TResult> execute() throws RequestException {
            // The inner response is converted only after the inner execute has returned normally.
            return to(request().execute());
        }

        @Override
        public void execute(Callback<Response<TResult>> caller) {
            request().execute(new Callback<Response<TSResult>>() {
                @Override
                public void onError(Throwable error) {
                    caller.onError(error);
                }

                @Override
                public void onResponse(Response<TSResult> tsResultResponse) {
                    if (caller != null) {
                        try {
                            // A conversion failure is sent to this callback's own onError, which
                            // reports it to the caller.
                            caller.onResponse(to(tsResultResponse));
                        } catch (ConvertException ex) {
                            onError(ex);
                        }
                    }
                }
            });
        }

        @Override
        public void value(TValue value) throws ConvertException {
            // The value is converted to the inner type before it is stored, so the inner request
            // only receives TSValue.
            request().value(from(value));
        }
    }

    /**
     * 获取请求参数提供
     */
    public interface ParamProvider {
        Map<String, String> params();
    }

    public interface RetryCondition<TResult> {
        /**
         * 判断是否需要重试
         * is or not meed retry
         */
        boolean meedRetry(Response<TResult> response);
    }

    public enum Method {
        Get("GET"),
        Post("POST"),
        Delete("DELETE"),
        Put("PUT");
        private String _value;

        Method(String value) {
            _value = value;
        }

        public String value() {
            return _value;
        }

        public static String key() {
            return "Method";
        }
    }

    public interface StreamConvertBuilder {
        public <T> Converter<InputStream, T> build(Class<T> type);

        public <T> Converter<T, InputStream> build();
    }

    public static class DefaultConvertBuilder implements StreamConvertBuilder {
        public <T> Converter<InputStream, T> build(Class<T> type) {
            // This builder does not read streams into typed objects; the returned converter fails
            // on every call.
            return stream -> {
                throw new ConvertException("not support convert to " + type);
            };
        }

        public <T> Converter<T, InputStream> build() {
            return t -> {
                // A null body converts to a null stream rather than failing.
                if (t == null) return null;
                if (t instanceof String) {
                    // getBytes uses the platform default charset.
                    return new ByteArrayInputStream(((String) t).getBytes());
                } else if (t instanceof byte[]) {
                    return new ByteArrayInputStream((byte[]) t);
                } else if (t instanceof InputStream) {
                    // Streams pass through unchanged, so whoever reads the result consumes the
                    // caller's stream.
                    return (InputStream) t;
                } else if (t instanceof JSONItem) {
                    // JSON items are serialized through toString, again with the default charset.
                    return new ByteArrayInputStream(t.toString().getBytes());
                } else if (t instanceof File) {
                    try {
                        return new FileInputStream((File) t);
                    } catch (FileNotFoundException e) {
                        throw new ConvertException(e);
                    }
                } else if (t instanceof Multipart) {
                    try {
                        return ((Multipart) t).data();
                    } catch (IOException e) {
                        throw new ConvertException(e);
                    }
                }
                // Any other type fails here; ObjectConvertBuilder catches this failure and falls
                // back to JSON mapping.
                throw new ConvertException(t + " is not support type");
            };
        }
    }

    public static class ObjectConvertBuilder extends DefaultConvertBuilder {
        /**
         * JSON-format mapper shared by both converters this builder returns.
         */
        private DataMapper _mapping = DataMapper.instance(JsonSource.format());

        public <T> Converter<InputStream, T> build(Class<T> type) {
            // Computed once per build call, not once per conversion; raw target types such as
            // String or byte[] are rejected by the converter.
            boolean isStream = type.equals(String.class)
                    || type.equals(File.class)
                    || type.equals(InputStream.class)
                    || type.equals(JSONItem.class)
                    || type.equals(byte[].class);
            return stream -> {
                if (isStream) throw new ConvertException("place use toXXX method");
                try {
                    // The whole stream is read into a string, parsed as a JSON object and mapped
                    // to plain values.
                    Object value = _mapping.convert(JsonSource.object(IO.readString(stream)));
                    // Non-map results, or results already of the requested type, are returned as
                    // they are. A map requested as a bean type is instead copied by DataTransform
                    // into a newly created instance.
                    if (!(value instanceof Map) || type.isInstance(value)) return (T) value;
                    // Needs an accessible no-argument constructor; any failure here, reflection
                    // errors included, is wrapped in ConvertException.
                    T result = type.newInstance();
                    DataTransform.instance().from((Map<String, Object>) value, result);
                    return result;
                } catch (Exception e) {
                    throw new ConvertException(e);
                }
            };
        }

        @Override
        public <T> Converter<T, InputStream> build() {
            return new Converter<T, InputStream>() {
                // The inherited converter handles the raw types first; only when it rejects a
                // value is the value mapped to JSON and streamed.
                private Converter<T, InputStream> _super = ObjectConvertBuilder.super.build();

                @Override
                public InputStream convert(T t) throws ConvertException {
                    try {
                        return _super.convert(t);
                    } catch (ConvertException e) {
                        try {
                            return JsonSource.toStream(_mapping.convert(t));
                        } catch (DataException ex) {
                            throw new ConvertException(ex);
                        }
                    }
                }
            };
        }

    }

}
