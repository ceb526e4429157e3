/*
 * Builds chains over producers: the of methods wrap a single value, an iterable, an array or a
 * producer, and each intermediate method wraps the current producer in an operator and returns a
 * new wrapper around it. Terminal methods build one more operator on that producer and drive it,
 * either with a single produce call (first, end, to) or by delegating to first (min, max, reduce).
 * foreach instead keeps calling produce until it returns false, and size and toString are built
 * from these.
 */
package com.fast.chain;

import com.fast.Caller;
import com.fast.Opt;
import com.fast.Result1;
import com.fast.Result2;
import com.fast.chain.collectors.ArrayListCollector;
import com.fast.chain.ops.CollectOperater;
import com.fast.chain.ops.EndOperater;
import com.fast.chain.ops.FilterOperater;
import com.fast.chain.ops.FirstOperater;
import com.fast.chain.ops.FlatMapOperater;
import com.fast.chain.ops.GroupOperater;
import com.fast.chain.ops.LimitOperater;
import com.fast.chain.ops.MapOperater;
import com.fast.chain.ops.MaxOperater;
import com.fast.chain.ops.MinOperater;
import com.fast.chain.ops.ReduceOperater;
import com.fast.chain.ops.SkipOperater;
import com.fast.chain.ops.SortedOperater;
import com.fast.chain.producers.IterableProducer;
import com.fast.chain.producers.OneProducer;

import java.util.Comparator;
import java.util.List;

/**
 * 链式调用集合
 */
public class Chains {
    /**
     * A List or other Iterable argument resolves to the Iterable overload instead, because that
     * overload is more specific, so its elements become the items rather than one item.
     */
    public static <T> ChainWrapper<T> of(T t) {
        return of(new OneProducer(t));
    }

    public static <T> ChainWrapper<T> of(Iterable<T> iterable) {
        return of(new IterableProducer(iterable));
    }

    public static <T> ChainWrapper<T> of(T... arr) {
        return of(new IterableProducer(arr));
    }

    /**
     * The producer is a raw type, so T is taken on trust and is not checked against what the
     * producer emits.
     */
    public static <T> ChainWrapper<T> of(Producer producer) {
        return new ChainWrapper<T>(producer);
    }

    /**
     * A chain over one group's items that also carries that group's key; groupBy declares a chain
     * of these.
     */
    public static class GroupChainWrapper<TKey, T> extends ChainWrapper<T> {
        private TKey key;

        public TKey getKey() {
            return key;
        }

        public GroupChainWrapper(Producer producer, TKey key) {
            super(producer);
            this.key = key;
        }
    }

    public static class ChainWrapper<T> implements Chain<T> {

        public ChainWrapper(Producer producer) {
            this.producer = producer;
        }

        /**
         * Upstream stage of this chain; it is set once in the constructor and never reassigned, so
         * intermediate methods build new wrappers rather than changing this one.
         */
        private Producer producer;

        /**
         * 过滤
         * 去除result返回false的数据
         *
         * @param result 过滤条件
         * @return .
         */
        @Override
        public ChainWrapper<T> filter(Result1<? super T, Boolean> result) {
            // Like the other intermediate methods, this only constructs an operator around the
            // current producer and wraps it; the raw constructor call is what lets the result be
            // returned as the declared element type.
            return new ChainWrapper(new FilterOperater<>(producer, result));
        }

        /**
         * 映射集合
         *
         * @param result 映射方式
         * @param <R>    .
         * @return .
         */
        @Override
        public <R> ChainWrapper<R> map(Result1<? super T, R> result) {
            return new ChainWrapper(new MapOperater<>(producer, result));
        }

        /**
         * 对集合每个元素映射出另外一个集合,并
         *
         * @param result .
         * @param <R>    .
         * @return .
         */
        @Override
        public <R> ChainWrapper<R> flatMap(Result1<? super T, Chain<R>> result) {
            return new ChainWrapper(new FlatMapOperater<>(producer, result));
        }

        /**
         * //截取集合到个数
         *
         * @param count .
         * @return .
         */
        @Override
        public ChainWrapper<T> limit(int count) {
            return new ChainWrapper(new LimitOperater<>(producer, count));
        }

        /**
         * //跳过集合到个数
         *
         * @param count .
         * @return .
         */
        @Override
        public ChainWrapper<T> skip(int count) {
            return new ChainWrapper(new SkipOperater<>(producer, count));
        }

        /**
         * 排序,
         * 本排序为内部排序,生成一个排序集合,而后整理整体结果
         * 注：所有的排序都将全量验证
         *
         * @param comparator 比较器
         * @return 排序的集合
         */
        @Override
        public ChainWrapper<T> sorted(Comparator<? super T> comparator) {
            // A new ListSorting is created on each call and handed to the operator along with the
            // comparator.
            return new ChainWrapper(new SortedOperater<>(producer, new SortedOperater.ListSorting<>(), comparator));
        }

        /**
         * 分组
         * 注：所有的分组都将全量验证
         *
         * @param <TKey>
         * @param groupBy 分类
         * @return 分组后的链式集合
         */
        @Override
        public <TKey> ChainWrapper<GroupChainWrapper<TKey, T>> groupBy(Result1<? super T, TKey> groupBy) {
            return new ChainWrapper(new GroupOperater(producer, groupBy));
        }

        /**
         * 取最小值,若为空则空,否则为空
         * 注：所有的分组都将全量验证
         *
         * @param comparator 最小值判断,若comparator返回小于0则交换
         * @return 若为空则空,否则为空
         */
        @Override
        public Opt<T> min(Comparator<? super T> comparator) {
            // Min and max are read by running first() over a wrapper around the operator, so the
            // result is whatever the operator emits first.
            MinOperater<T> minOperater = new MinOperater(producer, comparator);

            return new ChainWrapper(minOperater).first();
        }


        /**
         * //取最大值,若为空则空,否则为空
         * 注：所有的分组都将全量验证
         *
         * @param comparator 最小值判断,若comparator返回小于0则交换
         * @return 若为空则空,否则为空
         */
        @Override
        public Opt<T> max(Comparator<? super T> comparator) {
            MaxOperater<T> maxOperater = new MaxOperater(producer, comparator);

            return new ChainWrapper(maxOperater).first();
        }


        /**
         * 取第一个,可以使用这个方法来中断验证
         * 注：所有的分组都将全量验证
         *
         * @return 不存在返回空, 存在返回
         */
        @Override
        public Opt<T> first() {
            // The operator is given a null caller and run with one produce call; the value it
            // stored is then read back through getFirst and wrapped in Opt.
            FirstOperater<T> firstOperater = new FirstOperater(producer);
            firstOperater.produce(null);
            return Opt.of(firstOperater.getFirst());
        }

        /**
         * //取e最后个元素,若为空则空,否则为空
         * 注：所有的分组都将全量验证
         *
         * @return 取e最后个元素,若为空则空,否则为空
         */
        @Override
        public Opt<T> end() {
            // Same pattern as first: a null caller, one produce call, then the stored value is
            // read from getEnd.
            EndOperater<T> endOperater = new EndOperater(producer);
            endOperater.produce(null);
            return Opt.of(endOperater.getEnd());
        }

        /**
         * 获取数据总数
         * 注：所有的分组都将全量验证
         *
         * @return 获取数据总数
         */
        @Override
        public int size() {
            // Every item is mapped to 1 and folded from 0 by a lambda that ignores the mapped
            // value and adds one to the running total, so three items give 1, 2, then 3.
            return this.map(t -> 1).reduce(Integer.valueOf(0), (init, a) -> init.intValue() + 1);
        }

        /**
         * 转换为另外一个类型的数据
         * 注：所有的分组都将全量验证
         *
         * @param collector 收集器
         * @return 转换为另外一个类型的数据
         */
        @Override
        public <R> R to(Chain.Collector<T, R> collector) {
            // The collector supplies the container and the filler; one produce call with a null
            // caller runs the operator, and the result is then read from getResult.
            CollectOperater<T, R> collect = new CollectOperater<>(producer, collector);
            collect.produce(null);
            return collect.getResult();
        }

        @Override
        public List<T> toList() {
            return to(new ArrayListCollector<T>());
        }

        @Override
        public <R> R reduce(R init, Result1<T, R> create, Result2<R, R, R> result) {
            // The reduce operator is read through first(), so the folded value is whatever it
            // emits first; get unwraps that Opt.
            Opt<R> firstOpt = new ChainWrapper(new ReduceOperater(producer, init, create, result)).first();

            return firstOpt.get();
        }

        /**
         * 遍历集合
         *
         * @param caller .
         */
        public void foreach(Caller<? super T> caller) {
            // The loop body is empty because the work happens inside produce, which may deliver
            // items to caller; the loop ends only when produce returns false, as the Producer
            // contract defines.
            while (producer.produce(caller))
                ;
        }

        public Producer getProducer() {
            return producer;
        }

        /**
         * Appends each item with split before every item but the first, so items 1, 2, 3 with ", "
         * give "1, 2, 3" and an empty chain appends nothing; a null item appends the text null
         * through StringBuilder.append(Object).
         */
        void toString(StringBuilder sb, String split) {
            this.foreach(new Caller<T>() {
                // Held in the anonymous caller, so each toString call starts fresh with no
                // separator before its first item.
                private boolean isFirst = true;

                @Override
                public void call(T item) {
                    if (isFirst) isFirst = false;
                    else sb.append(split);
                    sb.append(item);
                }
            });
        }

        /**
         * 以a为分隔符,组装一个list来展示
         *
         * @return
         */
        public String toString(String split) {
            // Uses a fresh builder on each call, so the chain is walked once per call.
            StringBuilder sb = new StringBuilder();
            toString(sb, split);
            return sb.toString();
        }
    }
}
