package com.fast.chain;

/**
 * 链式操作符接口,来管理 ChainOperater
 *
 * @param <T>
 */
public interface ChainOperater<T> extends Producer<T> {


}
