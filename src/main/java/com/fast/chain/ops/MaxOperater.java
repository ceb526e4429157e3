/*
 * Drains the upstream, tracks the greatest item by the comparator, and then sends that single item
 * downstream.
 */
package com.fast.chain.ops;

import com.fast.Caller;
import com.fast.chain.Producer;
import com.fast.chain.SimpleChainOperater;

import java.util.Comparator;

public class MaxOperater<T> extends SimpleChainOperater<T>
{
    private Comparator<? super T> comparator;
    private T head;

    public MaxOperater(Producer<T> producer,Comparator<? super T> comparator)
    {
        super(producer);
        this.comparator = comparator;
    }

    @Override
    public boolean produce(Caller<? super T> caller) {
        while(super.produce(t->{
            // A null head means no item yet; only a strictly greater item replaces it, so the
            // first of equal maxima wins.
            if (head == null || comparator.compare(head, t)<0) {
                head = t;
            }
        })){}

        // If no item arrived, the caller receives null.
        caller.call(this.head);
        return false;
    }

}
