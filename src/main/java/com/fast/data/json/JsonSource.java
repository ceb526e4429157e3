/*
 * Plugs the JSON classes into DataMapper as a format. isData accepts any JSONItem; read turns
 * JSONObject and JSONArray trees into LinkedHashMap and ArrayList trees with NULL as null; write
 * turns maps and lists back, with null as NULL. Other values go through both ways as they are.
 */
package com.fast.data.json;

import com.fast.data.DataException;
import com.fast.data.DataMapper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON as a data format: text to JSON items, JSON items to plain values and back.
 */
public class JsonSource {

    /**
     * Parses a JSON object or array.
     */
    public static JSONItem object(String text) throws JSONException {
        // Only the first non-blank character decides, so any text not starting with '[' is parsed
        // as an object, and "5" fails as not a JSON object.
        return text.trim().startsWith("[") ? new JSONArray(text) : new JSONObject(text);
    }

    public static InputStream toStream(Object json) {
        // The value's toString text as UTF-8 bytes.
        return new ByteArrayInputStream(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static DataMapper.Format format() {
        return new DataMapper.Format() {
            @Override
            public boolean isData(Object value) {
                return value instanceof JSONItem;
            }

            @Override
            public Object read(Object data) {
                if (data instanceof JSONObject) {
                    JSONObject object = (JSONObject) data;
                    Map<String, Object> map = new LinkedHashMap<>();
                    for (String key : object.keySet()) {
                        map.put(key, read(object.opt(key)));
                    }
                    return map;
                }
                if (data instanceof JSONArray) {
                    JSONArray array = (JSONArray) data;
                    List<Object> list = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        list.add(read(array.opt(i)));
                    }
                    return list;
                }
                // Scalars pass through; only the JSON null becomes Java null.
                return data == JSONObject.NULL ? null : data;
            }

            @Override
            public Object write(Object plain) throws DataException {
                if (plain instanceof Map) {
                    JSONObject object = new JSONObject();
                    for (Map.Entry<?, ?> entry : ((Map<?, ?>) plain).entrySet()) {
                        // Keys are turned into text, so a null key becomes "null".
                        object.put(String.valueOf(entry.getKey()), write(entry.getValue()));
                    }
                    return object;
                }
                if (plain instanceof List) {
                    JSONArray array = new JSONArray();
                    for (Object item : (List<?>) plain) {
                        // Items go straight into the list; write has already turned null into
                        // NULL.
                        array.items().add(write(item));
                    }
                    return array;
                }
                // Values other than maps and lists are stored as they are.
                return plain == null ? JSONObject.NULL : plain;
            }
        };
    }
}
