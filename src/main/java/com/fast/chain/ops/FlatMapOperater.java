package com.fast.chain.ops;

import com.fast.Caller;
import com.fast.Result1;
import com.fast.chain.ConvertChainOperater;
import com.fast.chain.Producer;

/**
 * Each input item expands into a producer whose output goes to the same downstream caller.
 */
public class FlatMapOperater<T,R> extends ConvertChainOperater<T, R> {
    private Result1<T,Producer<R>> map;
    public FlatMapOperater(Producer<T> producer,Result1<T,Producer<R>> map)
    {
        super(producer);
        this.map = map;
    }
    @Override
    public Caller<T> convert(Caller<? super R> caller) {
        return (t)->{
            Producer<R> producer = map.call(t);
            // Only one produce call is made on the inner producer, so the items it hands out come
            // from that single call.
            producer.produce(caller);
        };
    }
}
