package com.fast;

/**
 * 有一个值输入，并能得到一个返回值得结果
 *
 * @param <TValue>  值得类型
 * @param <TResult> 结果得类型
 */
public interface Result1<TValue, TResult> {
    /**
     * Takes one value and returns a result; Opt uses it for mappers and predicates.
     */
    TResult call(TValue value);
}
