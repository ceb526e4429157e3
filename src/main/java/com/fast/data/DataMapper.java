package com.fast.data;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps between a data format (such as JSON) and plain values: maps, lists, text, numbers and
 * booleans. Objects are taken apart by their properties first.
 */
public class DataMapper {

    /**
     * A data format and its plain form.
     */
    public interface Format {
        /**
         * Whether the value is already in this format.
         */
        boolean isData(Object value);

        /**
         * Data of this format as plain values.
         */
        Object read(Object data) throws DataException;

        /**
         * Plain values as data of this format.
         */
        Object write(Object plain) throws DataException;
    }

    private final Format _format;

    private DataMapper(Format format) {
        _format = format;
    }

    public static DataMapper instance(Format format) {
        return new DataMapper(format);
    }

    /**
     * Data of the format becomes plain values; anything else becomes data of the format.
     */
    public Object convert(Object value) throws DataException {
        if (_format.isData(value)) {
            return _format.read(value);
        }
        return _format.write(plain(value));
    }

    private Object plain(Object value) throws DataException {
        if (value == null || com.fast.tool.Type.isPrimitiveType(value.getClass())
                || value instanceof CharSequence || value instanceof Number || value instanceof Enum) {
            return value instanceof Enum || value instanceof CharSequence ? value.toString() : value;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), plain(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Collection || value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            Collection<?> items = value instanceof Collection ? (Collection<?>) value : null;
            int size = items != null ? items.size() : Array.getLength(value);
            if (items != null) {
                for (Object item : items) {
                    list.add(plain(item));
                }
            } else {
                for (int i = 0; i < size; i++) {
                    list.add(plain(Array.get(value, i)));
                }
            }
            return list;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        if (!DataTransform.instance().to(value, map)) {
            throw new DataException("can not map " + value);
        }
        return plain(map);
    }
}
