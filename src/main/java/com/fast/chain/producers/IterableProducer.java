/*
 * Adapts an Iterable or an array to Producer, delivering one element per produce call.
 */
package com.fast.chain.producers;

import com.fast.Caller;
import com.fast.chain.Producer;

import java.util.Arrays;
import java.util.Iterator;

public class IterableProducer<T> implements Producer<T> {
    private Iterator<T> iterator;
    public IterableProducer(Iterable<T> list)
    {
        this.iterator = list.iterator();
    }

    public IterableProducer(T[] array)
    {
        this.iterator = Arrays.asList(array).iterator();
    }

    @Override
    public boolean produce(Caller<? super T> caller) {
        if(this.iterator.hasNext())
        {
            caller.call(this.iterator.next());
            // Returns whether another element remains, so the last element comes with false; e.g.
            // for [a,b], a gives true and b gives false.
            return this.iterator.hasNext();
        }
        // An empty or exhausted source delivers nothing.
        return false;
    }
}
