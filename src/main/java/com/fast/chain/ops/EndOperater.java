/*
 * Drains the upstream and keeps only the last item seen, readable through getEnd; the downstream
 * caller is never called.
 */
package com.fast.chain.ops;

import com.fast.Caller;
import com.fast.chain.Producer;
import com.fast.chain.SimpleChainOperater;

public class EndOperater<T> extends SimpleChainOperater<T> {
    private T end;

    public EndOperater(Producer<T> producer) {
        super(producer);
    }

    public T getEnd()
    {
        return end;
    }

    @Override
    public boolean produce(Caller<? super T> caller) {
        while (super.produce(t -> {
            // Each item overwrites the previous one, so end stays null if no item arrives.
            end = t;
        })) {
        }

        return false;
    }
}
