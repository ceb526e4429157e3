package com.fast;

/**
 * lambda结果回调接口
 */
public interface Result<TResult> {
	/**
	 * 获取结果
	 */
	TResult call();
}
