package com.fast.data;

import com.fast.tool.Safe;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * list group
 *
 * @param <TKey>   the type parameter
 * @param <TValue> the type parameter
 */
public class ListGroup<TKey,TValue> extends AbstractMap<TKey, List<TValue>> {
    private Map<TKey, List<TValue>> _map = new HashMap<>();

    /**
     * Add.
     *
     * @param key   the key
     * @param value the value
     */
    public void add(TKey key, TValue value) {
        Safe.addListItem(_map, key, value);
    }

    @Override
    public Set<Entry<TKey, List<TValue>>> entrySet() {
        // Every Map read and write from AbstractMap goes through this entry set, so get() and
        // remove() act on _map.
        return _map.entrySet();
    }


    public List<TValue> get(Object key, List<TValue> def) {
        // A key that is present and mapped to null also gives def.
        List<TValue> v = this.get(key);
        if (v == null) {
            return def;
        }
        return v;
    }
}
