/*
 * Buffers the entire upstream into a pluggable Sorting strategy, sorts once, and then serves the
 * sorted items through the producer that the strategy returns. The first produce call does all the
 * buffering and sorting, and each later call just forwards to that producer. ListSorting is the
 * list-backed strategy: it collects into an ArrayList and sorts with Collections.sort.
 */
package com.fast.chain.ops;

import com.fast.Caller;
import com.fast.chain.Producer;
import com.fast.chain.SimpleChainOperater;
import com.fast.chain.producers.IterableProducer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortedOperater<T> extends SimpleChainOperater<T> {
    private Comparator<? super T> comparator;

    private Sorting<T> sorting;

    private Producer<T> newProducer;

    public SortedOperater(Producer<T> producer,Sorting<T> sorting,Comparator<? super T> comparator)
    {
        super(producer);
        this.sorting = sorting;
        this.comparator = comparator;
    }

    @Override
    public boolean produce(Caller<? super T> caller) {
        // A null newProducer means the sort has not run yet; it is set once and reused from then
        // on.
        if(this.newProducer == null) {
            while(super.produce(t->{
                sorting.accpt(t);
            })){
            }
            this.newProducer = sorting.sort(comparator);
        }
        return this.newProducer.produce(caller);
    }


    /**
     * SortedOperater hands every item to accpt before it calls sort.
     */
    public interface Sorting<T>{
        void accpt(T t);
        Producer<T> sort(Comparator<? super T> comparator);
    }

    public static class ListSorting<T> implements Sorting<T> {
        private List<T> list = new ArrayList<>();
        public ListSorting(){}
        @Override
        public void accpt(T t) {
            this.list.add(t);
        }

        @Override
        public Producer<T> sort(Comparator<? super T> comparator) {
            // Collections.sort is stable, so equal items keep their arrival order; a null
            // comparator falls back to natural ordering.
            Collections.sort(this.list,comparator);
            // The returned producer walks the sorted list itself.
            return new IterableProducer<T>(this.list);
        }
    }
}
