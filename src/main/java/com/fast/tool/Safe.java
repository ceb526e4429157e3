package com.fast.tool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Null-safe helpers for conversions and map lookups.
 */
public class Safe {

    /**
     * Parses an int, giving def for null or text that is not a number.
     */
    public static Integer to(String value, int def) {
        if (value == null) {
            return def;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * The value under key, created by creator and stored when the key is absent.
     */
    public static <K, V> V value(Map<K, V> map, K key, Supplier<? extends V> creator) {
        V value = map.get(key);
        if (value == null) {
            value = creator.get();
            map.put(key, value);
        }
        return value;
    }

    /**
     * Adds the item to the list under key, creating the list when it is missing.
     */
    public static <K, V> void addListItem(Map<K, List<V>> map, K key, V item) {
        value(map, key, ArrayList::new).add(item);
    }

    /**
     * Null, an empty string, an empty collection or an empty map.
     */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return false;
    }
}
