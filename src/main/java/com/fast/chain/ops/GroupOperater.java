/*
 * Groups every upstream item by a key function into GroupChainWrapper objects, each backed by a
 * ListProducer, and then emits the groups one per produce call. The first produce call drains the
 * whole upstream before any group goes downstream, and later calls only pull from the stored group
 * producer. The order of the groups follows HashMap iteration, not the order in which keys first
 * appeared.
 */
package com.fast.chain.ops;

import com.fast.Caller;
import com.fast.Result1;
import com.fast.chain.Chains;
import com.fast.chain.ConvertChainOperater;
import com.fast.chain.Producer;
import com.fast.chain.producers.IterableProducer;
import com.fast.chain.producers.ListProducer;

import java.util.HashMap;
import java.util.Map;

public class GroupOperater<TKey,T> extends ConvertChainOperater<T, Chains.GroupChainWrapper<TKey,T>> {
    private Result1<T,TKey> groupBy;
    /**
     * Keyed by the groupBy result, so items with equal keys share one group; HashMap also accepts
     * a null key.
     */
    private Map<TKey,Chains.GroupChainWrapper<TKey,T>> groups = new HashMap<>();
    private Producer<Chains.GroupChainWrapper<TKey,T>> newProducer;

    public GroupOperater(Producer<T> producer,Result1<T,TKey> groupBy)
    {
        super(producer);
        this.groupBy = groupBy;
    }

    @Override
    public Caller<T> convert(Caller<? super Chains.GroupChainWrapper<TKey, T>> caller) {
        // produce is overridden below and pulls from the upstream directly without going through
        // convert.
        return null;
    }

    @Override
    public boolean produce(Caller<? super Chains.GroupChainWrapper<TKey, T>> caller) {

        // newProducer doubles as the already-grouped flag, so the drain runs only on the first
        // call.
        if(this.newProducer==null) {
            while (this.getProducer().produce(t -> {
                TKey key = this.groupBy.call(t);
                Chains.GroupChainWrapper<TKey, T> group = this.groups.get(key);
                if (group == null) {
                    group = new Chains.GroupChainWrapper<>(new ListProducer<T>(), key);
                    this.groups.put(key, group);
                }
                // The cast holds because every group in this map is created with a ListProducer
                // just above.
                ListProducer<T> producer = (ListProducer<T>) group.getProducer();
                producer.add(t);
            })) {
            }
            // Iterates the values view of the groups map, handing out one group per later produce
            // call.
            this.newProducer = new IterableProducer<Chains.GroupChainWrapper<TKey, T>>(this.groups.values());
        }

        return this.newProducer.produce(caller);
    }
}
