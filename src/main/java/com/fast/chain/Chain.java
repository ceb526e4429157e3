package com.fast.chain;

import com.fast.Caller2;
import com.fast.Opt;
import com.fast.Result1;
import com.fast.Result2;

import java.util.Comparator;
import java.util.List;

/**
 * 链式调用集合
 *
 * @param <T>
 */
public interface Chain<T> {

    /**
     * 过滤
     * 去除result返回false的数据
     *
     * @param result 过滤条件
     * @return .
     */
    Chains.ChainWrapper<T> filter(Result1<? super T, Boolean> result);

    /**
     * 映射集合
     *
     * @param result 映射方式
     * @param <R>    .
     * @return .
     */
    <R> Chains.ChainWrapper<R> map(Result1<? super T, R> result);

    /**
     * 对集合每个元素映射出另外一个集合,并
     *
     * @param result .
     * @param <R>    .
     * @return .
     */
    <R> Chains.ChainWrapper<R> flatMap(Result1<? super T, Chain<R>> result);


    /**
     * //截取集合到个数
     *
     * @param count .
     * @return .
     */
    Chains.ChainWrapper<T> limit(int count);

    /**
     * //跳过集合到个数
     *
     * @param count .
     * @return .
     */
    Chains.ChainWrapper<T> skip(int count);

    /**
     * 排序,
     * 注：所有的排序都将全量验证
     *
     * @param comparator 比较器
     * @return 排序的集合
     */
    Chains.ChainWrapper<T> sorted(Comparator<? super T> comparator);

    /**
     * 分组
     * 注：所有的分组都将全量验证
     *
     * @param <TKey>
     * @param groupBy 分类
     * @return 分组后的链式集合
     */
    <TKey> Chains.ChainWrapper<Chains.GroupChainWrapper<TKey, T>> groupBy(Result1<? super T, TKey> groupBy);

    /**
     * 取最小值,若为空则空,否则为空
     * 注：所有的分组都将全量验证
     *
     * @param comparator 最小值判断,若comparator返回小于0则交换
     * @return 若为空则空,否则为空
     */
    Opt<T> min(Comparator<? super T> comparator);

    /**
     * 取最大值,若为空则空,否则为空
     * 注：所有的分组都将全量验证
     *
     * @param comparator 最小值判断,若comparator返回小于0则交换
     * @return 若为空则空,否则为空
     */
    Opt<T> max(Comparator<? super T> comparator);

    /**
     * 取第一个,可以使用这个方法来中断验证
     * 注：所有的分组都将全量验证
     *
     * @return 不存在返回空, 存在返回
     */
    Opt<T> first();

    /**
     * //取e最后个元素,若为空则空,否则为空
     * 注：所有的分组都将全量验证
     *
     * @return 取e最后个元素,若为空则空,否则为空
     */
    Opt<T> end();

    /**
     * 获取数据总数
     * 注：所有的分组都将全量验证
     *
     * @return 获取数据总数
     */
    int size();

    /**
     * 转换为另外一个类型的数据
     * 注：所有的分组都将全量验证
     *
     * @param collector 收集器
     * @return 转换为另外一个类型的数据
     */
    <R> R to(Collector<T, R> collector);

    /**
     * 转换为另外一个类型的数据
     * 注：所有的分组都将全量验证
     *
     * @return .
     */
    List<T> toList();

    /**
     * 归纳,归纳,类似 res = init; ret += a
     *
     * @param init   初始值
     * @param create 基本类型转换成对象
     * @param result 规约
     * @return 返回T最终结果,若长度为0则为空
     */
    <R> R reduce(R init, Result1<T, R> create, Result2<R, R, R> result);

    /**
     * 归纳,刷选出一个结果,
     * 若init为空,则从集合中获取前两个数据进行判断筛选,筛选结果再和其他数据进行结果判定,最终结果为Opt的值
     * 若init不为空,则从集合中获取一个值和init进行比较,比较结果再和其他数据进行结果判定,最终结果为Opt的值
     *
     * @param init   初始值
     * @param result 规约
     * @return 返回T最终结果,若长度为0则为空
     */
    default T reduce(T init, Result2<T, T, T> result) {
        // Uses the identity as create, so the result type equals the element type.
        return reduce(init,t -> t, result);
    }

    /**
     * 大集合组装装饰器
     *
     * @param <R> .
     */
    interface Collector<T, R> {
        /**
         * Called once per terminal operation to make an empty container.
         */
        R create();

        /**
         * Called once per element to put that element into the container.
         */
        Caller2<R, T> filler();
    }
}
