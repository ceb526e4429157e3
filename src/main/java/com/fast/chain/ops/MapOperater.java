/*
 * Wraps the downstream caller so each upstream item is transformed by the map function before it
 * is passed on, one output per input.
 */
package com.fast.chain.ops;

import com.fast.Caller;
import com.fast.Result1;
import com.fast.chain.ConvertChainOperater;
import com.fast.chain.Producer;

public class MapOperater<TIn,TOut> extends ConvertChainOperater<TIn,TOut> {
    private Result1<TIn,TOut> map;
    public MapOperater(Producer<TIn> producer,Result1<TIn,TOut> map)
    {
        super(producer);
        this.map = map;
    }
    @Override
    public Caller<TIn> convert(Caller<? super TOut> caller) {
        return (t)->{
            // The mapped value is forwarded even when it is null.
            caller.call(map.call(t));
        };
    }
}
