/*
 * Folds the upstream into one value: each item is mapped to R and combined with the running
 * result, starting from initValue, and the final value goes downstream once.
 */
package com.fast.chain.ops;

import com.fast.Caller;
import com.fast.Result1;
import com.fast.Result2;
import com.fast.chain.ConvertChainOperater;
import com.fast.chain.Producer;

public class ReduceOperater<T,R> extends ConvertChainOperater<T, R> {
    private Result1<T, R> map;
    private Result2<R,R,R> reduce;
    private R result;
    public ReduceOperater(Producer<T> beforeProducer,R initValue, Result1<T, R> map, Result2<R,R,R> reduce) {
        super(beforeProducer);
        this.map = map;
        this.reduce = reduce;
        this.result =initValue;
    }

    @Override
    public Caller<T> convert(Caller<? super R> caller) {
        return null;
    }

    @Override
    public boolean produce(Caller<? super R> caller) {

        while(this.getProducer().produce(t->{
            // For example, with initValue 0, identity map and a summing reduce over 2,3, the
            // result goes 0+2=2, then 2+3=5.
            this.result = this.reduce.call(this.result,this.map.call(t));
        })){}

        // If the upstream delivers no items, initValue is what the caller receives.
        caller.call(this.result);

        return false;
    }
}
