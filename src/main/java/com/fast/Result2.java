package com.fast;

/**
 * 有二个值输入，并能得到一个返回值得结果
 *
 * @param <TValue1> 值一得类型
 * @param <TValue2> 值二得类型
 * @param <TResult> 结果得类型
 */
public interface Result2<TValue1, TValue2, TResult> {
    /**
     * Takes two values and returns one result.
     */
    TResult call(TValue1 v1, TValue2 v2);
}
