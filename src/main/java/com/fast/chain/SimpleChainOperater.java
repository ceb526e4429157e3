/*
 * Base for stages that keep the item type; produce hands the caller unchanged to the upstream
 * producer, so items pass through as they are.
 */
package com.fast.chain;

import com.fast.Caller;

/**
 * 简单链接符
 * 实现生产接口, 实现管道接口,本管道为相同数据传递
 *
 * @param <T> 简单连接
 */
public abstract class SimpleChainOperater<T> extends ChainOperaterPipline<T, T> {

    public SimpleChainOperater(Producer<T> producer) {
        super(producer);
    }

    @Override
    public boolean produce(Caller<? super T> caller) {
        return getProducer().produce(caller);
    }
}
