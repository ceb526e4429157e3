/*
 * Drops the first skip items from the upstream and forwards the rest, one upstream step per
 * produce call.
 */
package com.fast.chain.ops;

import com.fast.Caller;
import com.fast.chain.ChainOperater;
import com.fast.chain.Producer;

public class SkipOperater<T> implements ChainOperater<T> {
    private Producer<T> producer;
    private int skip;
    /**
     * count persists across produce calls, so skipping happens once over the whole run.
     */
    private int count=0;
    public SkipOperater(Producer<T> producer,int skip)
    {
        this.producer = producer;
        this.skip = skip;
    }

    @Override
    public boolean produce(Caller<? super T> caller) {
        // Returns the upstream's own more flag, so a call that only skipped still reports true
        // while items remain.
        return this.producer.produce((t)->{
            if(count<skip)
            {
                count++;
            }else{
                caller.call(t);
            }
        });
    }
}
