/*
 * Decides whether an event is allowed through, based on a pluggable Condition and a Store of
 * counters or rolls. take asks the condition with the current store and calls the TakeEvent
 * callback only when it passes. The caller then reports the outcome through event(id, code), which
 * lets conditions update their state. The default store is a per-instance in-memory map, and
 * store() can swap it out so state survives longer. The factory methods pair a key with one
 * condition: run once, random each time, or one random decision that is kept.
 */
package com.fast.event;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;

/**
 * 打点抽样器
 * 用来控制某个事件或某类事件的采样
 * 如果数据量太多, 或者是出现打点错误导致一个事件掺了很多次数据
 * 使需要高的采样率,并且不影响统计结果
 * 注意: 抽样不使用在具有关联性的事件上
 */
public class EventSample {

    /**
     * The code reported through event() after a sampled event has been dispatched.
     */
    public final static int Take = 1;

    public static abstract class CountCondition implements Condition {

        private Store outStore;

        public CountCondition(Store outStore) {
            this.outStore = outStore;
        }

        public CountCondition() {
            outStore = null;
        }

        public String convert(String id) {
            return id;
        }

        /**
         * When an outStore was given it replaces the passed store, and ids go through convert, so
         * several ids can share one counter.
         */
        public int count(Store store, String id) {
            id = convert(id);
            if (outStore != null) {
                store = outStore;
            }
            return (int) store.get(id, 0);
        }

        /**
         * Counts every reported event regardless of its code, for example 0, then 1, then 2 after
         * three calls.
         */
        @Override
        public void event(Store store, String id, int code) {
            if (outStore != null) {
                store = outStore;
            }
            id = convert(id);
            long c = store.get(id, 0);
            store.set(id, c + 1);
        }
    }

    // 只执行一次
    public static class RunOneCondition implements Condition {

        /**
         * Static, so the completed ids are shared by every RunOneCondition in the process: once an
         * id is taken, no run-once sample passes it again.
         */
        private static HashSet<String> completed = new HashSet<String>();

        @Override
        public boolean isPass(Store store, String id) {
            return !completed.contains(id);
        }

        @Override
        public void event(Store store, String id, int code) {
            if (code == Take) {
                completed.add(id);
            }
        }
    }

    // 随机采用一定比例的
    public static class RandomCondition implements Condition {

        private static Random random = new Random();
        private int rate;

        public RandomCondition(int rate) {
            this.rate = rate;
        }

        @Override
        public boolean isPass(Store store, String id) {
            // nextInt(100) yields 0 to 99, so a rate of 30 passes about 30% of calls, 100 or more
            // always passes, and 0 or less never passes.
            return random.nextInt(100) < rate;
        }

        @Override
        public void event(Store store, String id, int code) {
        }
    }

    // 按比例随机决定一次是否采样, 随机值保存在存储器中
    public static abstract class RandomOneCondition implements Condition {

        protected Random random = new Random();
        /**
         * Caches the first decision in this instance, so later store changes do not alter it.
         */
        private Boolean pass = null;
        private int rate;

        public RandomOneCondition(int rate) {
            this.rate = rate;
        }

        public void setRate(int rate) {
            this.rate = rate;
        }

        public int getRate() {
            return rate;
        }

        public int getRate(Store store) {
            return (int) store.get(getName(), -1);
        }

        public void setRate(Store store, int rate) {
            store.set(getName(), rate);
        }

        public abstract String getName();

        @Override
        public void event(Store store, String id, int code) {
        }

        @Override
        public boolean isPass(Store store, String id) {
            if (pass == null) {
                int r = getRate(store);
                // -1 marks "no stored roll". The roll is 0 to 99 and is saved under getName(), so
                // another instance that uses the same store and name reuses it: with a stored 15,
                // rate 20 passes and rate 10 does not.
                if (r == -1) {
                    r = random.nextInt(1000) % 100;
                    setRate(store, r);
                }
                pass = r < rate;
            }
            return pass;
        }
    }

    public static interface TakeEvent {
        // 事件成功所提取的样例数据
        void onTake(EventSample sample);
    }

    // 获取一个每个事件只执行一次的采样
    public static EventSample runOne(String key) {
        return new EventSample(key).condition(new RunOneCondition());
    }

    // 按比例随机采样
    public static EventSample random(String key, int max) {
        return new EventSample(key).condition(new RandomCondition(max));
    }

    // 按比例随机决定一次是否采样
    public static EventSample randomOne(final String key, int max) {
        return new EventSample(key).condition(new RandomOneCondition(max) {
            @Override
            public String getName() {
                return key;
            }
        });
    }

    // 用来存储采集状态的存储器
    public static interface Store {
        public void set(String name, long value);

        public long get(String name, long def);
    }

    interface Condition {

        public boolean isPass(Store store, String id);

        public void event(Store store, String id, int code);
    }

    private Store store = new Store() {
        private Map<String, Long> values = new HashMap<>();

        @Override
        public void set(String name, long value) {
            values.put(name, value);
        }

        @Override
        public long get(String name, long def) {
            if (values.containsKey(name)) {
                return values.get(name);
            }
            return def;
        }
    };

    private String key;
    private Condition condition;

    public String getKey() {
        return key;
    }

    public EventSample(String key) {
        this.key = key;
    }

    private boolean canTake(String id, Condition condition) {
        // With no condition, take never calls back, so a DataEvent carrying this sample is never
        // dispatched.
        if (condition == null) {
            return false;
        }
        return condition.isPass(store, id);
    }

    public EventSample condition(Condition condition) {
        this.condition = condition;
        return this;
    }

    public EventSample store(Store store) {
        this.store = store;
        return this;
    }

    public void take(String id, TakeEvent event) {
        if (canTake(id, condition) && event != null) {
            event.onTake(this);
        }
    }

    public void event(String id, int code) {
        if (condition != null) {
            condition.event(store, id, code);
        }
    }
}
