/*
 * Wraps a Request in a fluent builder that forwards URL, method, parameters and setup entries to
 * it, then runs it either blocking through execute and opt or by callback through Async. Each
 * executor owns one Result that caches the first Response, so later executions on the same
 * executor reuse it rather than running the request again. Retry, conversion and injection calls
 * wrap the current request in a Request.WrapperRequest and return a new Executor over it. That new
 * executor takes this one as its base, so the chain resolves one shared Security.
 */
package com.fast.request.executors;

import com.fast.Caller;
import com.fast.Opt;
import com.fast.request.ConvertException;
import com.fast.request.Converter;
import com.fast.request.ExecuteInjector;
import com.fast.request.Request;
import com.fast.request.RequestException;
import com.fast.request.Security;
import com.fast.request.responses.ConvertResponse;
import com.fast.request.responses.Response;
import com.fast.request.responses.WrapperResponse;
import com.fast.schedules.IScheduler;

import java.util.Map;

import javax.net.ssl.TrustManager;

public class Executor<TValue, TResult> extends ExecutorBase
{
    /**
     * Collects optional success and error callbacks and a scheduler, then runs the outer callback
     * execute. When a callback was never set, its event is dropped.
     */
    public class Async
    {
        private Caller<Executor<TValue, TResult>.Result> _resultCaller;
        private Caller<Throwable> _errorCaller;
        /**
         * When null, callbacks run inline on whatever thread delivers the result.
         */
        private IScheduler _callScheduler;

        public Async success(Caller<Executor<TValue, TResult>.Result> callback)
        {
            _resultCaller = callback;
            return this;
        }

        public Executor<TValue, TResult>.Async error(Caller<Throwable> callback)
        {
            _errorCaller = callback;
            return this;
        }

        public Executor<TValue, TResult>.Async scheduler(IScheduler scheduler)
        {
            _callScheduler = scheduler;
            return this;
        }

        public void execute()
        {
            // Passes null as content, so the outer execute hands null to the request's value
            // before running.
            execute(null);
        }

        public void execute(TValue content)
        {
            // Callbacks run through call, on the scheduler set here when there is one.
            Executor.this.execute(content, new Request.Callback<Result>()
            {
                @Override
                public void onError(Throwable e)
                {
                    if (_errorCaller != null)
                        call(_errorCaller, e);
                }

                @Override
                public void onResponse(Result result)
                {
                    if (_resultCaller != null)
                        call(_resultCaller, result);
                }
            });
        }

        /**
         * With a scheduler, a lambda capturing caller and obj is handed to it. Without one, the
         * callback runs on the current thread.
         */
        private <T> void call(Caller<T> caller, T obj)
        {
            if (_callScheduler != null)
            {
                _callScheduler.schedule(() -> caller.call(obj));
            }
            else caller.call(obj);
        }
    }

    /**
     * Holds the cached Response plus the code and result copied from it. The Executor constructor
     * creates exactly one, so every execute on that executor returns this same object.
     */
    public final class Result
    {
        private Response<TResult> _response;

        private TResult result;
        private int code;

        public TResult result()
        {
            return result;
        }

        public int code()
        {
            return code;
        }

        public synchronized Response<TResult> response()
        {
            return _response;
        }

        /**
         * Synchronized on this Result, so concurrent blocking callers run the request only once.
         * If execute throws, _response stays null and the next call tries again. Later calls skip
         * the request but still re-read code and result from the cache.
         */
        public synchronized void initResponse()
                throws RequestException
        {
            if (_response == null)
            {
                _response = _request.execute();
            }
            this.code = this.response().code();
            // result() can throw RequestException. In that case code has already been updated but
            // result keeps its earlier value.
            this.result = this.response().result();
        }

        /**
         * On the callback path, a response already cached goes to the callback again.
         */
        public synchronized void initResponse(Request.Callback<Result> callback)
                throws RequestException
        {
            if (_response == null)
            {
                // _response is set only inside onResponse. If the request delivers on another
                // thread, a second call made before that point still sees null and executes again.
                _request.execute(new Request.Callback<Response<TResult>>()
                {
                    @Override
                    public void onError(Throwable e)
                    {
                        callback.onError(e);
                    }

                    @Override
                    public void onResponse(Response<TResult> tResultResponse)
                    {
                        _response = tResultResponse;
                        // code is copied before result, so a failing result() leaves code current.
                        code = response().code();
                        try
                        {
                            result = response().result();
                            callback.onResponse(Result.this);
                        }
                        catch (RequestException e)
                        {
                            // A failing result() is routed to this onError, which forwards to the
                            // caller's callback. The response stays cached even so.
                            onError(e);
                        }
                    }
                });
            }
            else callback.onResponse(this);
        }
    }

    /**
     * Root executor: it has no base, so getSecurity returns its own _security. It registers itself
     * as the request's Security, so encrypt and decrypt lookups resolve through this executor.
     */
    public Executor(Request<TValue, TResult> request, IScheduler scheduler)
    {
        super(null, scheduler);
        this._request = request;
        this._request.security(this);
        this._result = new Result();
    }

    /**
     * Derived executor: it copies the base's scheduler at creation and calls security with the
     * base's Security. That call also writes the value back up the base chain.
     */
    public Executor(Request<TValue, TResult> request, ExecutorBase base)
    {
        super(base, base.getScheduler());
        this._request = request;
        this._result = new Result();
        this.security(base.getSecurity());
    }

    public Request<TValue, TResult> getRequest()
    {
        return _request;
    }

    private Request<TValue, TResult> _request;
    private Executor<TValue, TResult>.Result _result;

    public String url()
    {
        return _request.url();
    }

    public Executor<TValue, TResult> url(String url)
    {
        _request.url(url);
        return this;
    }

    /**
     * The method is stored as a setup entry under Request.Method.key(), the same route setup()
     * takes.
     */
    public Executor<TValue, TResult> method(String method)
    {
        setup(Request.Method.key(), method);
        return this;
    }

    public Executor<TValue, TResult> method(Request.Method method)
    {
        setup(Request.Method.key(), method.value());
        return this;
    }

    public Executor<TValue, TResult> parameter(String key, String value)
    {
        _request.parameter(key, value);
        return this;
    }

    /**
     * Each entry goes through parameter, so a subclass override of parameter sees it too. A null
     * map throws NullPointerException.
     */
    public Executor<TValue, TResult> parameters(Map<String, String> parameterMap)
    {
        for (Map.Entry<String, String> kv : parameterMap.entrySet())
        {
            parameter(kv.getKey(), kv.getValue());
        }
        return this;
    }

    public Executor<TValue, TResult> setup(String name, Object value)
    {
        _request.setup(name, value);
        return this;
    }

    /**
     * Stored as a setup entry named TrustManager, by the same route as setup().
     */
    public Executor<TValue, TResult> trustManager(TrustManager trustManager)
    {
        _request.setup("TrustManager", trustManager);
        return this;
    }

    public Executor<TValue, TResult> content(TValue content) throws ConvertException
    {
        // Parameters from a ParamProvider are added before the value is set, so an exception from
        // value() still leaves them added.
        if (content instanceof Request.ParamProvider)
            parameters(((Request.ParamProvider) content).params());

        _request.value(content);
        return this;
    }

    @Override
    public Executor<TValue, TResult> scheduler(IScheduler scheduler)
    {
        super.scheduler(scheduler);
        return this;
    }

    @Override
    public Executor<TValue, TResult> security(Security security)
    {
        super.security(security);
        return this;
    }

    public Executor<TValue, TResult> retry(int count)
    {
        // The condition always answers false. As with every wrap, this executor keeps its own
        // request reference and a new executor is returned.
        return wrap(new Request.RetryRequest<>(count, (res) -> false));
    }

    public Executor<TValue, TResult> retry(int count, Request.RetryCondition<TResult> condition)
    {
        return wrap(new Request.RetryRequest<>(count, condition));
    }

    /**
     * Always throws here. StreamExecutor overrides this and builds both converters from its
     * builder.
     */
    public <T, R> Executor<T, R> convert(Class<R> rc) throws ConvertException
    {
        throw new ConvertException("not support convert to class");
    }

    /**
     * On the way in, a T value is converted to TValue before the inner request sees it. On the way
     * out, the inner response is attached to a fresh ConvertResponse that applies to.
     */
    public <T, R> Executor<T, R> convert(Converter<T, TValue> from, Converter<TResult, R> to)
    {
        return wrap(new Request.ConvertRequest<TValue, T, TResult, R>()
        {
            @Override
            public TValue from(T target) throws ConvertException
            {
                return from.convert(target);
            }

            @Override
            public Response<R> to(Response<TResult> target) throws ConvertException
            {
                // A new ConvertResponse is made per response, unlike to(WrapperResponse), which
                // reuses the one object it is given.
                ConvertResponse<TResult, R> response = new ConvertResponse<>(to);
                response.attach(target);
                return response;
            }
        });
    }

    /**
     * Only the outgoing value is converted; the response passes through unchanged.
     */
    public <T> Executor<T, TResult> from(Converter<T, TValue> from)
    {
        return wrap(new Request.ConvertRequest<TValue, T, TResult, TResult>()
        {
            @Override
            public TValue from(T target) throws ConvertException
            {
                return from.convert(target);
            }

            @Override
            public Response<TResult> to(Response<TResult> target) throws ConvertException
            {
                return target;
            }
        });
    }

    /**
     * Only the response is converted; the value passes through as TValue.
     */
    public <T> Executor<TValue, T> to(Converter<TResult, T> to)
    {
        return wrap(new Request.ConvertRequest<TValue, TValue, TResult, T>()
        {
            @Override
            public TValue from(TValue target) throws ConvertException
            {
                return target;
            }

            @Override
            public Response<T> to(Response<TResult> target) throws ConvertException
            {
                ConvertResponse<TResult, T> response = new ConvertResponse<>(to);
                response.attach(target);
                return response;
            }
        });
    }

    /**
     * The same target instance is attached to every response, so all executions of the returned
     * executor share it and each one re-attaches it.
     */
    public <T> Executor<TValue, T> to(WrapperResponse<TResult, T> target)
    {
        return wrap(new Request.ConvertRequest<TValue, TValue, TResult, T>()
        {
            @Override
            public TValue from(TValue t) throws ConvertException
            {
                return t;
            }

            @Override
            public Response<T> to(Response<TResult> t) throws ConvertException
            {
                target.attach(t);
                return target;
            }
        });
    }

    /**
     * The injector sees the wrapping request before it runs and each response after it arrives. On
     * the callback path an error skips the response injection and goes straight to the caller.
     */
    public Executor<TValue, TResult> inject(ExecuteInjector<TValue, TResult> injector)
    {
        return wrap(new Request.ConvertRequest<TValue, TValue, TResult, TResult>()
        {
            @Override
            public TValue from(TValue target) throws ConvertException
            {
                return target;
            }

            @Override
            public Response<TResult> to(Response<TResult> target) throws ConvertException
            {
                return target;
            }

            @Override
            public Response<TResult> execute() throws RequestException
            {
                injector.inject(this);
                Response<TResult> response = super.execute();
                injector.inject(response);
                return response;
            }

            @Override
            public void execute(Request.Callback<Response<TResult>> callback)
            {
                injector.inject(this);
                super.execute(new Request.Callback<Response<TResult>>()
                {
                    @Override
                    public void onError(Throwable e)
                    {
                        callback.onError(e);
                    }

                    @Override
                    public void onResponse(Response<TResult> tResultResponse)
                    {
                        injector.inject(tResultResponse);
                        callback.onResponse(tResultResponse);
                    }
                });
            }
        });
    }

    /**
     * Runs with whatever value the request already holds. After the first success, the cached
     * response is returned without running the request.
     */
    public final Result execute() throws RequestException
    {
        _result.initResponse();
        return _result;
    }

    /**
     * The value is set before initResponse. If a response is already cached, the new content is
     * stored but not sent, and the old Result comes back.
     */
    public Result execute(TValue content) throws RequestException
    {
        _request.value(content);
        _result.initResponse();
        return _result;
    }

    /**
     * A RequestException thrown while starting is reported through the callback's onError instead
     * of propagating.
     */
    public void execute(TValue content, Request.Callback<Result> callback)
    {
        try
        {
            _request.value(content);
            _result.initResponse(callback);
        }
        catch (RequestException throwable)
        {
            callback.onError(throwable);
        }
    }

    public final Opt<Result> opt()
            throws RequestException
    {
        // Wraps the shared Result from execute, so it carries the same caching behaviour.
        return Opt.of(execute());
    }

    public Opt<Result> opt(TValue content)
            throws RequestException
    {
        return Opt.of(execute(content));
    }

    public Async async()
    {
        // Each call returns a fresh Async with no callbacks and no scheduler set.
        return new Async();
    }

    /**
     * The wrapper attaches to this executor's request. The new executor takes this one as its
     * base, so its scheduler is copied now while security keeps resolving to the root's value.
     */
    public <T, R> Executor<T, R> wrap(Request.WrapperRequest<TValue, T, TResult, R> target)
    {
        return new Executor<>(target.attach(_request), this);
    }
}
