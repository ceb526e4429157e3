/*
 * Reads typed settings through one abstract string lookup. Each typed overload turns its default
 * into a string, looks it up, then parses the result, so a missing key parses the default back.
 * `get` overloads let parse errors escape, while `value` overloads catch them and return the
 * default.
 */
package com.fast;

import java.util.Map;

/**
 * 将字符串转换为其它类型 <br/>
 * 用于实现常位空的实现，避免总是在获取一个null值，然后再创建一个默认值，再返回默认值 <br/>
 */
public abstract class StringConverter {

    /**
     * A key that is present wins even when it maps to null, so the default is used only for absent
     * keys.
     */
    public static StringConverter map(Map<String, String> map) {
        return new StringConverter() {
            @Override
            public String get(String key, String def) {
                if (map.containsKey(key)) return map.get(key);
                return def;
            }
        };
    }

    public abstract String get(String key, String def);

    public int get(String key, int def) {
        return Integer.parseInt(get(key, String.valueOf(def)));
    }

    /**
     * With {"port": "abc"}, `value("port", 80)` fails `parseInt` and returns 80, while
     * `get("port", 80)` throws `NumberFormatException`.
     */
    public int value(String key, int def) {
        try {
            return Integer.parseInt(get(key, String.valueOf(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public long get(String key, long def) {
        return Long.parseLong(get(key, String.valueOf(def)));
    }

    public long value(String key, long def) {
        try {
            return Long.parseLong(get(key, String.valueOf(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public float get(String key, float def) {
        return Float.parseFloat(get(key, String.valueOf(def)));
    }

    public float value(String key, float def) {
        try {
            return Float.parseFloat(get(key, String.valueOf(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public double get(String key, double def) {
        return Double.parseDouble(get(key, String.valueOf(def)));
    }

    public double value(String key, double def) {
        try {
            return Double.parseDouble(get(key, String.valueOf(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * `parseBoolean` never throws: any text other than "true", ignoring case, gives false, so a
     * value of "yes" yields false, not the default.
     */
    public boolean get(String key, boolean def) {
        return Boolean.parseBoolean(get(key, String.valueOf(def)));
    }

    public boolean value(String key, boolean def) {
        try {
            return Boolean.parseBoolean(get(key, String.valueOf(def)));
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Looks up the stored text as a constant name of the default's enum, so `def` must be
     * non-null; an unknown name throws `IllegalArgumentException` here, and `value` returns `def`
     * instead.
     */
    public <T extends Enum> T get(String key, T def) {
        return (T) Enum.valueOf(def.getDeclaringClass(), get(key, def.name()));
    }

    public <T extends Enum> T value(String key, T def) {
        try {
            return (T) Enum.valueOf(def.getDeclaringClass(), get(key, def.name()));
        } catch (Exception e) {
            return def;
        }
    }
}
