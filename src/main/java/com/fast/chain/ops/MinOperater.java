/*
 * Drains the upstream, tracks the smallest item by the comparator, and then hands that one item
 * downstream and reports no more.
 */
package com.fast.chain.ops;

import com.fast.Caller;
import com.fast.chain.Producer;
import com.fast.chain.SimpleChainOperater;

import java.util.Comparator;

public class MinOperater<T> extends SimpleChainOperater<T>
{
    private Comparator<? super T> comparator;
    private T head;

    public MinOperater(Producer<T> producer,Comparator<? super T> comparator)
    {
        super(producer);
        this.comparator = comparator;
    }


    @Override
    public boolean produce(Caller<? super T> caller) {
        while(super.produce(t->{
            // Replaces head only when it compares strictly greater than the new item, so for input
            // 3,1,1 the first 1 is kept.
            if (head == null || comparator.compare(head, t)>0) {
                head = t;
            }
        })){}

        // If the upstream gave nothing, head is still null and null is sent.
        caller.call(this.head);
        return false;
    }
}
