/*
 * An ordered list of JSON values that is parsed with JSONObject's parser and printed with
 * JSONObject's value writer; put stores a null value as JSONObject.NULL.
 */
package com.fast.data.json;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON array of the same values a JSONObject holds.
 */
public class JSONArray implements JSONItem {

    private final List<Object> _items;

    /**
     * Package-private so the parser and JsonSource can create an empty array and fill items()
     * directly.
     */
    JSONArray() {
        _items = new ArrayList<>();
    }

    public JSONArray(String text) throws JSONException {
        JSONObject.Parser parser = new JSONObject.Parser(text);
        Object value = parser.value();
        parser.end();
        if (!(value instanceof JSONArray)) {
            throw new JSONException("not a JSON array: " + text);
        }
        // Takes over the parsed array's own list; the temporary parsed array is not used again.
        _items = ((JSONArray) value)._items;
    }

    List<Object> items() {
        return _items;
    }

    /**
     * Sets the value at index, filling any gap before it with NULL.
     */
    public JSONArray put(int index, Object value) {
        // Example: put(3, x) on an empty array adds NULL at 0 to 3 and then sets 3 to x, giving
        // length 4; a negative index skips the loop and set throws.
        while (_items.size() <= index) {
            _items.add(JSONObject.NULL);
        }
        _items.set(index, value == null ? JSONObject.NULL : value);
        return this;
    }

    public int length() {
        return _items.size();
    }

    public Object opt(int index) {
        return index >= 0 && index < _items.size() ? _items.get(index) : null;
    }

    public Object get(int index) throws JSONException {
        Object value = opt(index);
        // Null here only means the index is out of range, since stored nulls are kept as NULL.
        if (value == null) {
            throw new JSONException("no value at " + index);
        }
        return value;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[");
        for (Object item : _items) {
            // Anything past the opening bracket means an item was written, so every item but the
            // first gets a leading comma.
            if (out.length() > 1) {
                out.append(',');
            }
            JSONObject.write(item, out);
        }
        return out.append(']').toString();
    }
}
