package com.fast.route.providers;

/**
 * How a uri is to be handled; None is the default.
 */
public enum UriType {
    /**
     * 标识该 uri 需要爬虫爬取才能获取
     */
    Interviewee,
    /**
     * 不返回，直接调用
     */
    Call,
    /**
     * 需指定类型，返回指定类型
     */
    Instance,
    /**
     * 返回 Lazy 对象，指定类型
     */
    Lazy,
    /**
     * 默认，不返回
     */
    None
}
