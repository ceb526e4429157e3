/*
 * Stores named parameters in a map and returns `this` from `setParameter` so calls chain;
 * `getParameter` returns the default only when the name was never set.
 */
package com.fast;

import java.util.HashMap;
import java.util.Map;

/**
 * 参数处理基类
 * 方便实现链式参数
 */
public abstract class Parameters {
    private Map<String, Object> _params = new HashMap<>();

    public Parameters setParameter(String name, Object value) {
        _params.put(name, value);
        return this;
    }

    public <T> T getParameter(String name, T def) {
        if (_params.containsKey(name))
            return (T) _params.get(name);
        return def;
    }
}
