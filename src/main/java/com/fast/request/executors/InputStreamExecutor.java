/*
 * Executor for requests whose raw result is an InputStream. It re-declares the fluent setters so
 * chains keep this type, and adds shortcuts that turn the stream into a string, file, JSON object
 * or byte array. Each shortcut and each retry returns a new executor whose base is this one,
 * leaving this executor's own request reference unchanged.
 */
package com.fast.request.executors;

import com.fast.data.json.JSONObject;
import com.fast.request.ConvertException;
import com.fast.request.Request;
import com.fast.request.responses.BufferResponse;
import com.fast.request.responses.FileResponse;
import com.fast.request.responses.JsonResponse;
import com.fast.request.responses.StringResponse;
import com.fast.schedules.IScheduler;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

public class InputStreamExecutor<TValue>
        extends Executor<TValue, InputStream>
{
    public InputStreamExecutor(Request<TValue, InputStream> request, IScheduler scheduler)
    {
        super(request, scheduler);
    }

    public InputStreamExecutor(Request<TValue, InputStream> request, ExecutorBase base)
    {
        super(request, base);
    }

    @Override
    public InputStreamExecutor<TValue> url(String url)
    {
        super.url(url);
        return this;
    }

    @Override
    public InputStreamExecutor<TValue> method(String method)
    {
        super.setup(Request.Method.key(), method);
        return this;
    }

    @Override
    public InputStreamExecutor<TValue> method(Request.Method method)
    {
        super.setup(Request.Method.key(), method.value());
        return this;
    }

    @Override
    public InputStreamExecutor<TValue> parameter(String key, String value)
    {
        super.parameter(key, value);
        return this;
    }

    @Override
    public InputStreamExecutor<TValue> parameters(Map<String, String> parameterMap)
    {
        super.parameters(parameterMap);
        return this;
    }

    @Override
    public InputStreamExecutor<TValue> setup(String name, Object value)
    {
        super.setup(name, value);
        return this;
    }

    @Override
    public InputStreamExecutor<TValue> content(TValue content) throws ConvertException
    {
        super.content(content);
        return this;
    }

    @Override
    public InputStreamExecutor<TValue> scheduler(IScheduler scheduler)
    {
        super.scheduler(scheduler);
        return this;
    }

    /**
     * Returns a new executor over the retrying request; this one stays unchanged.
     */
    @Override
    public InputStreamExecutor<TValue> retry(int count)
    {
        // super.retry already builds an Executor over the retry wrapper. Only its request is kept,
        // and a new executor with this as base restores the subclass type and its shortcuts.
        return new InputStreamExecutor<>(super.retry(count).getRequest(), this);
    }

    @Override
    public InputStreamExecutor<TValue> retry(int count, Request.RetryCondition<InputStream> condition)
    {
        return new InputStreamExecutor<>(super.retry(count, condition).getRequest(), this);
    }

    /**
     * Each shortcut passes a single response object to to(WrapperResponse), so that object is
     * attached again on every execution of the returned executor.
     */
    public Executor<TValue, String> toString(String charset)
    {
        return to(new StringResponse(charset));
    }

    public Executor<TValue, File> toFile(String path)
    {
        // The path goes to FileResponse as given, with no checks here.
        return to(new FileResponse(path));
    }

    public Executor<TValue, JSONObject> toJson(String charset)
    {
        return to(new JsonResponse(charset));
    }

    public Executor<TValue, byte[]> toBuffer()
    {
        return to(new BufferResponse());
    }
}
