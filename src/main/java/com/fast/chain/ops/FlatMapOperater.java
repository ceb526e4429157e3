package com.fast.chain.ops;

import com.fast.Caller;
import com.fast.Result1;
import com.fast.chain.Chain;
import com.fast.chain.Chains;
import com.fast.chain.ConvertChainOperater;
import com.fast.chain.Producer;

/**
 * Each input item expands into a producer whose output goes to the same downstream caller.
 */
public class FlatMapOperater<T,R> extends ConvertChainOperater<T, R> {
    private Result1<? super T, ? extends Chain<R>> map;
    public FlatMapOperater(Producer<T> producer,Result1<? super T, ? extends Chain<R>> map)
    {
        super(producer);
        this.map = map;
    }
    @Override
    public Caller<T> convert(Caller<? super R> caller) {
        // Every chain the mapper gives is a ChainWrapper; all of its items go downstream.
        return (t)-> ((Chains.ChainWrapper<R>) map.call(t)).foreach(caller);
    }
}
