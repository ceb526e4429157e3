/*
 * Executor whose request value and result are both InputStreams, run by default on a new
 * ThreadScheduler. A StreamConvertBuilder supplies converters so callers can switch either side to
 * another type by class. It is DefaultConvertBuilder unless replaced through converter. Each such
 * method builds on the Executor conversion wrappers and returns a new executor, leaving this one's
 * request reference unchanged.
 */
package com.fast.request.executors;

import com.fast.request.ConvertException;
import com.fast.request.Converter;
import com.fast.request.Request;
import com.fast.schedules.IScheduler;
import com.fast.schedules.ThreadScheduler;

import java.io.InputStream;
import java.util.Map;

public class StreamExecutor extends InputStreamExecutor<InputStream>
{
    /**
     * Read only when from, to or convert is called, so converter must be set before those calls to
     * take effect.
     */
    private Request.StreamConvertBuilder _builder = new Request.DefaultConvertBuilder();

    public StreamExecutor(Request request)
    {
        // Starts as a root executor, so the request gets this executor as its Security.
        super(request, new ThreadScheduler());
    }

    @Override
    public StreamExecutor url(String url)
    {
        super.url(url);
        return this;
    }

    @Override
    public StreamExecutor method(String method)
    {
        super.setup(Request.Method.key(), method);
        return this;
    }

    @Override
    public StreamExecutor method(Request.Method method)
    {
        super.setup(Request.Method.key(), method.value());
        return this;
    }

    @Override
    public StreamExecutor parameter(String key, String value)
    {
        super.parameter(key, value);
        return this;
    }

    @Override
    public StreamExecutor parameters(Map<String, String> parameterMap)
    {
        super.parameters(parameterMap);
        return this;
    }

    @Override
    public StreamExecutor setup(String name, Object value)
    {
        super.setup(name, value);
        return this;
    }

    @Override
    public StreamExecutor content(InputStream content) throws ConvertException
    {
        super.content(content);
        return this;
    }

    @Override
    public StreamExecutor scheduler(IScheduler scheduler)
    {
        super.scheduler(scheduler);
        return this;
    }

    public StreamExecutor converter(Request.StreamConvertBuilder builder)
    {
        this._builder = builder;
        return this;
    }

    public <T> InputStreamExecutor<T> from(Class<T> tc)
    {
        Converter<T, InputStream> from = _builder.build();
        // super.from wraps the request with the builder's converter. That request is put in an
        // InputStreamExecutor with this as base, so the stream shortcuts stay available.
        return new InputStreamExecutor<>(super.from(from).getRequest(), this);
    }

    public <T> InputStreamExecutor<T> from()
    {
        Converter<T, InputStream> from = _builder.build();
        return new InputStreamExecutor<>(super.from(from).getRequest(), this);
    }

    public <T> Executor<InputStream, T> to(Class<T> tc)
    {
        // build(tc) supplies the converter for the result class. The returned plain Executor has
        // no stream shortcuts.
        Converter<InputStream, T> to = _builder.build(tc);
        return super.to(to);
    }

    @Override
    public <T, R> Executor<T, R> convert(Class<R> rc)
    {
        Converter<T, InputStream> from = _builder.build();
        Converter<InputStream, R> to = _builder.build(rc);
        // Both converters come from the same builder, so replacing it through converter changes
        // both sides.
        return super.convert(from, to);
    }
}
