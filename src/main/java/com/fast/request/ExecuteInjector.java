package com.fast.request;

import com.fast.request.responses.Response;

public interface ExecuteInjector<TValue, TResult> {
    void inject(Request<TValue, TResult> request);
    void inject(Response<TResult> response);
}
