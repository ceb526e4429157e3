/*
 * Base for type-changing stages: produce wraps the downstream caller through convert and passes
 * that wrapper to the upstream producer, once per produce call.
 */
package com.fast.chain;

import com.fast.Caller;

/**
 * 转换
 *
 * @param <TIn>  转换原
 * @param <TOut> 转换之后
 */
public abstract class ConvertChainOperater<TIn, TOut> extends ChainOperaterPipline<TIn, TOut> {

    public abstract Caller<TIn> convert(Caller<? super TOut> caller);


    public ConvertChainOperater(Producer<TIn> producer) {
        super(producer);
    }

    @Override
    //将caller转换后交给上游生产
    public boolean produce(Caller<? super TOut> caller) {
        return getProducer().produce(convert(caller));
    }
}
