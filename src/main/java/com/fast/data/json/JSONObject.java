/*
 * A JSON object model with a small recursive parser and the value writer that JSONArray shares.
 * Parser.value reads one value from the first non-blank character, recursing into objects and
 * arrays and filling _map or items() directly; end() then rejects anything but whitespace after
 * it. toString walks the entries in insertion order, quoting names and handing each value to
 * write, which quotes text and lets nested items print themselves. A missing name gives null from
 * opt, while a JSON null gives NULL, so the two cases stay apart.
 */
package com.fast.data.json;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A JSON object: names in the order they were read or put, each with a String, Number,
 * Boolean, JSONObject, JSONArray or NULL value.
 */
public class JSONObject implements JSONItem {

    /**
     * The JSON null, kept apart from a missing name.
     */
    public static final Object NULL = new Object() {
        // Printing as "null" lets write append NULL like any other value and still produce the
        // JSON literal.
        @Override
        public String toString() {
            return "null";
        }
    };

    /**
     * Insertion order is kept; a duplicate name replaces the value but keeps the name's first
     * position.
     */
    private final Map<String, Object> _map = new LinkedHashMap<>();

    public JSONObject() {
    }

    public JSONObject(String text) throws JSONException {
        Parser parser = new Parser(text);
        Object value = parser.value();
        parser.end();
        if (!(value instanceof JSONObject)) {
            throw new JSONException("not a JSON object: " + text);
        }
        // Copies the parsed object's entries into this one.
        _map.putAll(((JSONObject) value)._map);
    }

    public JSONObject put(String key, Object value) {
        // Storing null as NULL keeps a name put with null apart from a name never put.
        _map.put(key, value == null ? NULL : value);
        return this;
    }

    public Object remove(String key) {
        return _map.remove(key);
    }

    public Object opt(String key) {
        return _map.get(key);
    }

    public Set<String> keySet() {
        return _map.keySet();
    }

    public String optString(String key) {
        // Both a missing name and a JSON null give the empty string.
        return optString(key, "");
    }

    public String optString(String key, String def) {
        Object value = _map.get(key);
        // Values other than text come back as their JSON or number text, e.g. 5 gives "5" and a
        // nested object gives its JSON text.
        return value == null || value == NULL ? def : value.toString();
    }

    public int optInt(String key, int def) {
        Object value = _map.get(key);
        // Numbers are cut to int, so 2.9 gives 2; text is parsed, so "12" gives 12 while "12.5" or
        // NULL (text "null") gives def.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? def : Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public boolean optBoolean(String key) {
        Object value = _map.get(key);
        // Non-Boolean values are compared as text ignoring case, so the string "TRUE" is true and
        // a missing name (text "null") is false.
        return value instanceof Boolean ? (Boolean) value : "true".equalsIgnoreCase(String.valueOf(value));
    }

    public JSONObject optJSONObject(String key) {
        Object value = _map.get(key);
        // Null for a missing name and for any other value, a JSONArray included.
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : _map.entrySet()) {
            // The same first-item test as JSONArray.toString puts commas only between entries.
            if (out.length() > 1) {
                out.append(',');
            }
            quote(entry.getKey(), out);
            out.append(':');
            write(entry.getValue(), out);
        }
        return out.append('}').toString();
    }

    static void write(Object value, StringBuilder out) {
        // Text and chars are quoted; a Double that is NaN or infinite has no JSON form and is
        // written as null; every other value, nested items and NULL included, is written through
        // its toString.
        if (value instanceof String || value instanceof Character) {
            quote(value.toString(), out);
        } else if (value instanceof Double && (((Double) value).isNaN() || ((Double) value).isInfinite())) {
            out.append("null");
        } else {
            out.append(value);
        }
    }

    static void quote(String text, StringBuilder out) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                default:
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }

    /**
     * Reads one JSON text.
     */
    static class Parser {
        /**
         * The text being read and the cursor into it; each reading method leaves i just past what
         * it consumed.
         */
        private final String s;
        private int i;

        Parser(String text) throws JSONException {
            if (text == null) {
                throw new JSONException("no JSON text");
            }
            s = text;
        }

        /**
         * Skips whitespace and returns the next character without consuming it, so callers step i
         * themselves; running out of text is an error.
         */
        private char next() throws JSONException {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            if (i >= s.length()) {
                throw error("unexpected end");
            }
            return s.charAt(i);
        }

        private JSONException error(String message) {
            // The message ends with the cursor position to show where reading stopped.
            return new JSONException(message + " at " + i);
        }

        private void expect(char c) throws JSONException {
            if (next() != c) {
                throw error("expected '" + c + "'");
            }
            i++;
        }

        /**
         * Called after value(): only whitespace may follow, so "{} x" fails here.
         */
        void end() throws JSONException {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            if (i < s.length()) {
                throw error("text after the value");
            }
        }

        /**
         * The first non-blank character picks the kind: object, array, string, or else a bare
         * literal.
         */
        Object value() throws JSONException {
            char c = next();
            if (c == '{') {
                i++;
                JSONObject object = new JSONObject();
                // An empty object returns at once; "{,}" instead fails below with "expected a
                // name".
                if (next() == '}') {
                    i++;
                    return object;
                }
                do {
                    if (next() != '"') {
                        throw error("expected a name");
                    }
                    String key = string();
                    expect(':');
                    // Each value is read recursively; a repeated name overwrites the earlier
                    // value.
                    object._map.put(key, value());
                } while (more('}'));
                return object;
            }
            if (c == '[') {
                i++;
                JSONArray array = new JSONArray();
                // An empty array returns at once.
                if (next() == ']') {
                    i++;
                    return array;
                }
                // A trailing comma as in "[1,]" makes value() see ']', so literal() reads an empty
                // word and fails.
                do {
                    array.items().add(value());
                } while (more(']'));
                return array;
            }
            if (c == '"') {
                return string();
            }
            return literal();
        }

        /**
         * Consumes one separator: a comma means another member follows, the closing character ends
         * the container.
         */
        private boolean more(char close) throws JSONException {
            char c = next();
            i++;
            if (c == ',') {
                return true;
            }
            if (c == close) {
                return false;
            }
            // Steps back so the error position points at the unexpected character.
            i--;
            throw error("expected ',' or '" + close + "'");
        }

        /**
         * Entered with i on the opening quote, which is skipped; returns with i just past the
         * closing quote.
         */
        private String string() throws JSONException {
            StringBuilder out = new StringBuilder();
            i++;
            while (true) {
                if (i >= s.length()) {
                    throw error("unterminated string");
                }
                char c = s.charAt(i++);
                if (c == '"') {
                    return out.toString();
                }
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                if (i >= s.length()) {
                    throw error("unterminated string");
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u':
                        if (i + 4 > s.length()) {
                            throw error("bad escape");
                        }
                        try {
                            out.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw error("bad escape");
                        }
                        i += 4;
                        break;
                    // These three escapes stand for themselves.
                    case '"': case '\\': case '/': out.append(e); break;
                    default: throw error("bad escape");
                }
            }
        }

        private Object literal() throws JSONException {
            int start = i;
            // A literal runs until a structural character, a quote or whitespace.
            while (i < s.length() && "{}[],:\" \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String word = s.substring(start, i);
            switch (word) {
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
                case "null": return NULL;
                default:
            }
            try {
                // Whole numbers that fit an int become Integer and larger ones Long, e.g.
                // 3000000000 becomes a Long; digits past the long range throw and end in the error
                // below.
                if (word.matches("-?\\d+")) {
                    long value = Long.parseLong(word);
                    return value == (int) value ? (Object) (int) value : (Object) value;
                }
                // A fraction or exponent gives a Double, e.g. "1e5" gives 100000.0; forms such as
                // "1." or ".5" match neither pattern and fail.
                if (word.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")) {
                    return Double.parseDouble(word);
                }
            } catch (NumberFormatException ignored) {
                // too long for a long: falls through to the error
            }
            // Moves the cursor back so the error reports where the word began.
            i = start;
            throw error("unexpected '" + word + "'");
        }
    }
}
