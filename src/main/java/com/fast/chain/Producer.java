package com.fast.chain;

import com.fast.Caller;

/**
 * 生产链
 * 这是一个链结,只用存在一个好
 *
 * @param <T>
 */
public interface Producer<T> {

    /**
     * 返回false表示,结束本阶段会话
     *
     * @return true继续执行,false结束迭代
     */
    boolean produce(Caller<? super T> caller);

}
