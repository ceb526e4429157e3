/*
 * Base for pipeline stages: keeps the upstream producer given at construction for subclasses to
 * reach through getProducer.
 */
package com.fast.chain;

/**
 * 实现管道特性
 */
public abstract class ChainOperaterPipline<TIn, TOut> implements ChainOperater<TOut> {

    public ChainOperaterPipline(Producer<TIn> producer) {
        this.producer = producer;
    }

    private Producer<TIn> producer;

    public Producer<TIn> getProducer() {
        return producer;
    }


}
