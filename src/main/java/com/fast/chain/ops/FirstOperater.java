package com.fast.chain.ops;

import com.fast.Caller;
import com.fast.chain.Producer;
import com.fast.chain.SimpleChainOperater;

/**
 * Keeps the item from a single upstream pull and never asks for more.
 */
public class FirstOperater<T> extends SimpleChainOperater<T> {
    private T first;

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
        // Only one produce call is made, so the first item lands here; the caller argument is
        // ignored.
        super.produce(t->{
            first = t;
        });

        return false;
    }
}
