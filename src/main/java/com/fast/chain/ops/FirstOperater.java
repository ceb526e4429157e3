package com.fast.chain.ops;

import com.fast.Caller;
import com.fast.chain.Producer;
import com.fast.chain.SimpleChainOperater;

/**
 * Pulls from the upstream until an item arrives or the input ends, and keeps that first item.
 */
public class FirstOperater<T> extends SimpleChainOperater<T> {
    private T first;
    private boolean found;

    public FirstOperater(Producer<T> producer)
    {
        super(producer);
    }

    public T getFirst()
    {
        return first;
    }

    @Override
    public boolean produce(Caller<? super T> caller) {
        // The first item lands here; the caller argument is ignored.
        while(super.produce(t->{
            if(!found) {
                first = t;
                found = true;
            }
        }) && !found){}

        return false;
    }
}
