package com.fast.chain.producers;

import com.fast.Caller;
import com.fast.chain.Producer;

import java.util.ArrayList;
import java.util.List;

/**
 * A producer over a list that is filled first; like IterableProducer, each produce call emits one
 * element and returns false after the last.
 */
public class ListProducer<T> implements Producer<T> {
    private final List<T> list = new ArrayList<>();
    private int index;

    public void add(T t) {
        list.add(t);
    }

    @Override
    public boolean produce(Caller<? super T> caller) {
        if (index < list.size()) {
            caller.call(list.get(index++));
            return index < list.size();
        }
        return false;
    }
}
