/*
 * Drains the upstream into a container built by a Chain.Collector, and exposes that container
 * through getResult once produce has returned.
 */
package com.fast.chain.ops;

import com.fast.Caller;
import com.fast.Caller2;
import com.fast.chain.Chain;
import com.fast.chain.Producer;
import com.fast.chain.SimpleChainOperater;

public class CollectOperater<T,R> extends SimpleChainOperater<T> {
    private Chain.Collector<T,R> collector;
    private R result;

    public CollectOperater(Producer<T> producer,Chain.Collector<T,R> collector)
    {
        super(producer);
        this.collector = collector;
    }

    public R getResult()
    {
        return result;
    }

    @Override
    public boolean produce(Caller<? super T> caller) {
        // A new container is made on every produce call, so a second call replaces the earlier
        // result; getResult is null before the first call.
        result = collector.create();
        Caller2<R,T> filler = collector.filler();
        // Loops until the upstream reports no more items; the downstream caller is never invoked
        // and produce returns false.
        while(super.produce(t->{
            filler.call(result,t);
        })){}

        return false;
    }
}
