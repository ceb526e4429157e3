/*
 * Hands its single stored value to the caller on every produce call and reports that nothing more
 * follows.
 */
package com.fast.chain.producers;

import com.fast.Caller;
import com.fast.chain.Producer;

public class OneProducer<T> implements Producer<T> {
    private T t;
    public  OneProducer(T t)
    {
        this.t = t;
    }

    @Override
    public boolean produce(Caller<? super T> caller) {
        caller.call(this.t);
        return false;
    }
}
