/*
 * Keeps its own reference to the upstream and a running count shared across produce calls, so the
 * cutoff applies over the whole run rather than per call.
 */
package com.fast.chain.ops;

import com.fast.Caller;
import com.fast.chain.Producer;
import com.fast.chain.SimpleChainOperater;

/**
 * Counts the items it passes on and stops once limit of them have gone downstream.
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
        // Once the quota is used up, no further upstream pulls happen; a limit of zero or less
        // delivers nothing.
        if(count >=limit)
        {
            return false;
        }
        boolean more = this.producer.produce(t->{
            if(count < limit)
            {
                count++;
                caller.call(t);
            }
        });
        // Reports more only while the upstream has items and quota remains, e.g. with limit 2 the
        // first call returns true and the second returns false.
        return more && count < limit;
    }
}
