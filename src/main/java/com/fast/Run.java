package com.fast;

/**
 * 执行一个运行单元
 */
public interface Run {
	/**
	 * 执行方法
	 */
	void run() throws Throwable;
}
