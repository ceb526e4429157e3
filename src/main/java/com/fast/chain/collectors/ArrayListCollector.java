/*
 * Supplies a fresh ArrayList for each collection and a filler that appends every item in arrival
 * order, keeping duplicates and nulls.
 */
package com.fast.chain.collectors;

import com.fast.Caller2;
import com.fast.chain.Chain;

import java.util.ArrayList;
import java.util.List;

public class ArrayListCollector<T> implements Chain.Collector<T,List<T>> {
    @Override
    public List<T> create() {
        return new ArrayList<>();
    }

    @Override
    public Caller2<List<T>, T> filler() {
        return (list,item)->{
            list.add(item);
        };
    }
}
