/*
 * Wraps the downstream caller so that only items the predicate accepts are passed on; rejected
 * items are dropped without notice.
 */
package com.fast.chain.ops;

import com.fast.Caller;
import com.fast.Result1;
import com.fast.chain.ConvertChainOperater;
import com.fast.chain.Producer;

public class FilterOperater<TOut> extends ConvertChainOperater<TOut,TOut>{
    private Result1<TOut,Boolean> filter;
    public FilterOperater(Producer<TOut> producer,Result1<TOut,Boolean> filter)
    {
        super(producer);
        this.filter = filter;
    }

    public Caller<TOut> convert(Caller<? super TOut> caller)
    {
        return (t)->{
            // The Boolean result is unboxed here, so the predicate must not return null.
            if(filter.call(t))
            {
                caller.call(t);
            }
        };
    }
}
