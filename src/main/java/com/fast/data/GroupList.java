package com.fast.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * group list
 *
 * @param <TKey>   the type parameter
 * @param <TValue> the type parameter
 */
public class GroupList<TKey, TValue> {
    private Map<TKey, List<TValue>> _groupMap;
    private List<TKey> _keyList;
    private int _size = 0;

    /**
     * Size int.
     *
     * @return the int
     */
    public int size() {
        return _size;
    }

    /**
     * New.
     */
    public GroupList() {
        this._groupMap = new HashMap<>();
        this._keyList = new ArrayList<>();
    }

    /**
     * Put.
     *
     * @param key   the key
     * @param value the value
     */
    public void put(TKey key, TValue value) {
        // The first put for a key records its position in _keyList, so getKey(i) returns keys in
        // the order they were first inserted.
        List<TValue> list = _groupMap.get(key);
        if (list == null) {
            list = new ArrayList<TValue>();
            _keyList.add(key);
            _groupMap.put(key, list);

        }
        list.add(value);
        // _size counts all values across all groups. count() returns the number of groups.
        _size++;
    }

    /**
     * Remove.
     *
     * @param key the key
     */
    public void remove(TKey key) {
        if (_groupMap.containsKey(key)) {
            List<TValue> list = _groupMap.remove(key);
            // This removes by value and not by index. It is a linear scan, and if TKey is Integer
            // the call resolves to remove(Object) anyway.
            _keyList.remove(key);
            _size -= list.size();
        }
    }

    /**
     * Remove.
     *
     * @param key   the key
     * @param value the value
     */
    public void remove(TKey key, TValue value) {
        List<TValue> list = _groupMap.get(key);

        if (list != null) {
            if (list.remove(value)) {
                _size--;
            }
            // An emptied group is dropped so that count(), keySet() and _keyList stay in step with
            // each other.
            if (list.size() == 0) {
                _groupMap.remove(key);
                _keyList.remove(key);
            }
        }
    }

    /**
     * Key set set.
     *
     * @return the set
     */
    public Set<TKey> keySet() {
        // This returns the map's live key view, in hash order rather than insertion order.
        // Removing through it bypasses _keyList and _size.
        return this._groupMap.keySet();
    }

    /**
     * Get list.
     *
     * @param key the key
     * @return the list
     */
    public List<TValue> get(TKey key) {
        return this._groupMap.get(key);
    }

    /**
     * Get t value.
     *
     * @param key the key
     * @param i   the index
     * @return the t value
     */
    public TValue get(TKey key, int i) {
        List<TValue> list = this._groupMap.get(key);
        if (list != null) {
            return list.get(i);
        }
        return null;
    }

    /**
     * Get key t key.
     *
     * @param i the index
     * @return the t key
     */
    public TKey getKey(int i) {
        return _keyList.get(i);
    }

    /**
     * Count int.
     *
     * @return the int
     */
    public int count() {
        return this._groupMap.size();
    }

    /**
     * To list list.
     *
     * @return the list
     */
    public List<TValue> toList() {
        List<TValue> list = new ArrayList<TValue>();
        // Values come out grouped in HashMap key order, not in insertion order.
        for (TKey key : _groupMap.keySet()) {
            list.addAll(_groupMap.get(key));
        }
        return list;
    }
}
