package com.fast.chain.ops;

import com.fast.Caller;
import com.fast.chain.Producer;
import com.fast.chain.SimpleChainOperater;

/**
 * Counts produce calls, not items, so it limits items only when each upstream call yields one.
 */
public class LimitOperater<T> extends SimpleChainOperater<T> {
    private Producer<T> producer;
    private int limit;
    private int count = 0;
    public LimitOperater(Producer<T> producer,int limit)
    {
        super(producer);
        this.producer = producer;
        this.limit = limit;
    }

    @Override
    public boolean produce(Caller<? super T> caller) {
        // Once count reaches limit, every call returns false without touching the upstream.
        if(count >=limit)
        {
            return false;
        }
        count++;
        return this.producer.produce(caller);
    }
}
