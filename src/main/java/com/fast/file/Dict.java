/*
 * Holds a tree of string-keyed values (boxed primitives, strings and nested maps) and saves or
 * loads it in a compact binary form. A save writes an 8-byte random header, then a pool listing
 * each distinct key and leaf value once, then the tree, where keys and leaves are LEB128 indexes
 * into the pool and nested maps appear inline. Pooled strings are scrambled by TextCoder with the
 * header as key, so the header must be read before the pool. Loading replaces the root; get wraps
 * nested maps in new Dict objects over the same storage.
 */
package com.fast.file;

import com.fast.tool.Type;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class Dict {
    /**
     * A nested Dict is stored as its own root map, so changes made through a child Dict show up in
     * this tree.
     */
    private Dictionary root;

    /**
     * Tags written before each pool item and each body entry; 10 marks an inline nested map and is
     * never given to a pool item.
     */
    private class Types {
        private final static byte Int = 1;
        private final static byte Short = 2;
        private final static byte Byte = 3;
        private final static byte Long = 4;
        private final static byte String = 5;
        private final static byte Double = 6;
        private final static byte Float = 7;
        private final static byte Dictionary = 10;
    }

    /**
     * Map that delegates to a HashMap. put is overridden because AbstractMap.put throws
     * UnsupportedOperationException. get, containsKey and size are inherited and walk entrySet.
     */
    public class Dictionary extends AbstractMap<String, Object> {

        private Map<String, Object> data;

        public Dictionary() {
            data = new HashMap<>();
        }

        @Override
        public Set<Entry<String, Object>> entrySet() {
            return data.entrySet();
        }

        @Override
        public Object put(String s, Object o) {
            return data.put(s, o);
        }
    }

    public Dict() {
        root = new Dictionary();
    }

    private Dict(Dictionary dictionary) {
        root = dictionary;
    }

    /**
     * Keeps values that Type.isPrimitiveType accepts and strings. For a Dict it stores that Dict's
     * own root map, not a copy. Null and any other value are dropped without error.
     */
    public void put(String key, Object value) {
        if (value != null) {
            if (Type.isPrimitiveType(value.getClass()) || value instanceof String) {
                root.put(key, value);
            } else if (value instanceof Dict) {
                root.put(key, ((Dict) value).root);
            }
        }
    }

    /**
     * A nested map comes back wrapped in a new Dict over the same map, so writes through the
     * result change this tree.
     */
    public Object get(String key,Object def) {
        if (root.containsKey(key)) {
            Object value = root.get(key);
            if (value instanceof Dictionary) {
                return new Dict((Dictionary) value);
            } else {
                return value;
            }
        }
        return def;
    }

    /**
     * Follows keys one level at a time and returns the last value, or this Dict when no keys are
     * given. def stands in for a missing key at every level: lookup(0, "a", "b") with "a" absent
     * gives 0 for "a", then null because 0 is not a Dict.
     */
    public Object lookup(Object def,String... keys) {
        int index = 0;
        Object value = this;
        while (index < keys.length) {
            if (!(value instanceof Dict)) {
                return null;
            }
            value = ((Dict) value).get(keys[index++], def);
        }
        return value;
    }

    /**
     * Reassigns root, so Dict objects handed out earlier by get keep the old maps.
     */
    public void load(InputStream inputStream) throws IOException {
        new DataDictionaryReader().read(inputStream);
    }

    public void save(OutputStream outputStream) throws IOException {
        new DataDictionaryWriter().write(outputStream);
    }

    /**
     * Gives each distinct key or leaf value an index in first-seen order. pools maps objects to
     * indexes for writing, list maps indexes back for reading, and add keeps both in step.
     * Matching uses equals, so Integer 1 and Long 1 get separate slots, while a string used as
     * both key and value shares one.
     */
    private class Pool {
        private int index = 0;
        private Map<Object, Integer> pools = new HashMap<>();
        private List<Object> list = new ArrayList<>();

        Pool(Dictionary dictionary) {
            init(dictionary);
        }

        Pool() {
        }

        /**
         * Depth-first in entrySet order, pooling keys and leaf values but not the nested maps
         * themselves.
         */
        private void init(Dictionary dictionary) {
            for (Map.Entry<String, Object> entry : dictionary.entrySet()) {
                if (!pools.containsKey(entry.getKey())) {
                    add(entry.getKey());
                }
                if (entry.getValue() instanceof Dictionary) {
                    init((Dictionary) entry.getValue());
                } else {
                    if (!pools.containsKey(entry.getValue())) {
                        add(entry.getValue());
                    }
                }
            }
        }

        void add(Object item) {
            pools.put(item, index++);
            list.add(item);
        }

        void reset() {
            index = 0;
        }

        int size() {
            return pools.size();
        }

        int index(Object obj) {
            if (pools.containsKey(obj)) {
                return pools.get(obj);
            }
            return -1;
        }

        List<Object> items() {
            return list;
        }
    }

    private class DataDictionaryReader {

        /**
         * Filled by readHeader, then used as the key for decoding pooled strings.
         */
        private byte[] version = new byte[8];

        void read(InputStream inputStream) throws IOException {
            BinaryReader reader = new BinaryReader(inputStream, ByteConvert.Small);
            readHeader(reader);
            Pool pool = readPool(reader);
            readBody(reader, pool);
        }

        private void readBody(BinaryReader reader, Pool pool) throws IOException {
            // Skips the tag that writeBody puts before the root map.
            reader.readByte();
            root = readDictionary(reader, pool);
        }

        /**
         * Each entry is a type tag, a key index, then either a nested map inline or a value index.
         * An index outside the pool list throws IndexOutOfBoundsException.
         */
        private Dictionary readDictionary(BinaryReader reader, Pool pool) throws IOException {
            int size = reader.readULeb128();
            Dictionary dictionary = new Dictionary();
            for (int i = 0; i < size; i++) {
                byte type = reader.readByte();
                String key = (String) pool.items().get(reader.readULeb128());
                if (type == Types.Dictionary) {
                    Dictionary value = readDictionary(reader, pool);
                    dictionary.put(key, value);
                } else {
                    dictionary.put(key, pool.items().get(reader.readULeb128()));
                }
            }
            return dictionary;
        }

        private void readHeader(BinaryReader reader) throws IOException {
            reader.read(version, 0, version.length);
        }

        private Pool readPool(BinaryReader reader) throws IOException {
            Pool pool = new Pool();
            int size = reader.readULeb128();
            for (int i = 0; i < size; i++) {
                byte type = reader.readByte();
                if (type == Types.Byte) {
                    pool.add(reader.readByte());
                } else if (type == Types.Short) {
                    pool.add(reader.readShort());
                } else if (type == Types.Int) {
                    pool.add(reader.readInt());
                } else if (type == Types.Long) {
                    pool.add(reader.readLong());
                } else if (type == Types.Float) {
                    pool.add(reader.readFloat());
                } else if (type == Types.Double) {
                    pool.add(reader.readDouble());
                } else if (type == Types.String) {
                    // The length counts the plain UTF-8 bytes; TextCoder keeps lengths equal, so
                    // the same count covers the scrambled bytes.
                    int len = reader.readULeb128();
                    byte[] bytes = readBytes(reader, len);
                    bytes = TextCoder.decode(bytes, version);
                    pool.add(new String(bytes, "utf-8"));
                }
            }
            return pool;
        }

        private byte[] readBytes(BinaryReader reader, int len) throws IOException {
            // Rejects negative counts and caps the first allocation at 8192, so a large declared
            // length only costs memory as bytes actually arrive.
            if (len < 0) {
                throw new IOException("invalid length: " + len);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 8192));
            for (int i = 0; i < len; i++) {
                out.write(reader.readByte());
            }
            return out.toByteArray();
        }
    }

    private class DataDictionaryWriter {

        private byte[] version;

        private void writeHeader(BinaryWriter writer) throws IOException {
            // A fresh random key on each save, so saving the same tree twice gives different
            // string bytes.
            version = new byte[8];
            ByteConvert.Small.toBytes(new Random().nextLong(), version, 0);
            writer.write(version, 0, version.length);
        }

        private Pool writePool(BinaryWriter writer) throws IOException {
            // writeDictionary later looks indexes up in this same pool, so keys and values map
            // back to the order written here.
            Pool pool = new Pool(root);
            writer.writeULeb128(pool.size());
            for (Object item : pool.items()) {
                byte type = type(item);
                writer.write(type);
                // Strings carry their plain byte length before the scrambled bytes; other types
                // rely on their fixed width.
                if (type == Types.String) {
                    String value = (String) item;
                    byte[] bytes = value.getBytes("utf-8");
                    writer.writeULeb128(bytes.length);
                    bytes = TextCoder.encode(bytes, version);
                    writer.write(bytes, 0, bytes.length);
                } else {
                    writer.writeValue(item);
                }
            }
            return pool;
        }

        private void writeBody(BinaryWriter writer, Pool pool) throws IOException {
            writer.write(Types.Dictionary);
            writeDictionary(writer, pool, root);
        }

        private void writeDictionary(BinaryWriter writer, Pool pool, Dictionary dictionary) throws IOException {
            writer.writeULeb128(dictionary.size());
            for (Map.Entry<String, Object> entry : dictionary.entrySet()) {
                byte type = type(entry.getValue());
                writer.write(type);
                writer.writeULeb128(pool.index(entry.getKey()));
                if (type == Types.Dictionary) {
                    writeDictionary(writer, pool, (Dictionary) entry.getValue());
                } else {
                    writer.writeULeb128(pool.index(entry.getValue()));
                }
            }
        }

        /**
         * Order matters: writeHeader sets version, which writePool needs to encode strings.
         */
        void write(OutputStream outputStream) throws IOException {
            BinaryWriter writer = new BinaryWriter(outputStream, ByteConvert.Small);
            writeHeader(writer);
            Pool pool = writePool(writer);
            writeBody(writer, pool);
        }

        /**
         * Returns -1 for any type outside the tag list.
         */
        private byte type(Object v) {
            if (v instanceof Dictionary) {
                return Types.Dictionary;
            } else if (v instanceof Integer) {
                return Types.Int;
            } else if (v instanceof Short) {
                return Types.Short;
            } else if (v instanceof Byte) {
                return Types.Byte;
            } else if (v instanceof Long) {
                return Types.Long;
            } else if (v instanceof Double) {
                return Types.Double;
            } else if (v instanceof Float) {
                return Types.Float;
            } else if (v instanceof String) {
                return Types.String;
            }
            return -1;
        }
    }
}
