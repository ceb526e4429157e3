/*
 * Walks a JSON object tree and lets an Applier inspect or change its entries, writing changed keys
 * and values back into the same JSON. JsonSource descends depth first and gives each entry a path
 * built from '/' plus the key for object members and '#' plus the index for array elements. For
 * example, member b inside a at the root has path /a/b, and the first element of list has path
 * /list#0. KeyApplier renames members whose path is in its mapping, JsonkeyApplier fills that
 * mapping from a JSON object, and transform runs a source with an applier.
 */
package com.fast.data;

import com.fast.data.json.JSONArray;
import com.fast.data.json.JSONException;
import com.fast.data.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 转换器
 */
public class Transverter {

    /**
     * 源
     */
    public static interface Source {
        /**
         * 转换应用
         *
         * @param applier the applier
         */
        void apply(Applier applier) throws JSONException, Exception;
    }

    /**
     * 档案
     */
    public static interface Entry {
        /**
         * 路径
         *
         * @return the path
         */
        Object getPath();

        /**
         * 键
         *
         * @return the key
         */
        Object getKey();

        /**
         * 值
         *
         * @return
         */
        Object getValue();

        /**
         * 设置键
         */
        void setKey(Object key);

        /**
         * 设置值
         */
        void setValue(Object value);
    }

    /**
     * 应用
     */
    public static interface Applier {
        /**
         * 应用
         *
         * @param entry
         */
        void apply(Entry entry);
    }

    /**
     * JSON 源
     */
    public static class JsonSource implements Source {
        /**
         * The apply methods modify this object itself.
         */
        private JSONObject json;

        /**
         * new.
         *
         * @param json the json
         */
        public JsonSource(JSONObject json) {
            this.json = json;
        }

        @Override
        public void apply(Applier applier) throws Exception {
            // The empty parent makes root paths start with a slash; for example, key name gives
            // /name.
            apply("", json, applier);
        }

        private void apply(String parent, JSONObject json, Applier applier) throws JSONException {
            // Renamed entries, keyed by their old name. They are written only after the key loop,
            // so json gains or loses no members while its key set is being walked.
            Map<String,Entry> dels = new HashMap<>();
            for (String key : json.keySet()) {
                Object o = json.opt(key);
                String path = parent + '/' + key;
                // Each entry holds its own mutable key and value for the applier to change. The
                // comparisons below against the original key and o detect what must be written
                // back.
                Entry entry = new Entry() {
                    private Object v = o;
                    private Object k = key;
                    @Override
                    public Object getPath() {
                        return path;
                    }

                    @Override
                    public Object getKey() {
                        return k;
                    }

                    @Override
                    public Object getValue() {
                        return v;
                    }

                    @Override
                    public void setKey(Object k) {
                        this.k=k;
                    }

                    @Override
                    public void setValue(Object v) {
                        this.v=v;
                    }
                };

                // Nested objects and arrays are processed before the entry that holds them, so an
                // applier sees /a/b before /a. Renaming a parent therefore does not change the
                // paths its children were given.
                if(o instanceof JSONObject){
                    //遍历子类属性
                    apply(path, (JSONObject) o, applier);
                    applier.apply(entry);
                }else if(o instanceof JSONArray){

                    apply(path, (JSONArray) o, applier);
                    applier.apply(entry);
                }else{
                    applier.apply(entry);
                }

                // A changed key wins: the entry goes to dels and is later written under the new
                // key with its current value, which also covers a changed value. The new key must
                // be a String, or the cast throws ClassCastException. When only the value changed,
                // it is written straight back under the old key.
                if(!Objects.equals(entry.getKey(),key)){
                    //key 设置变更了
                    //需要从json 删除 然后重新put
                    dels.put(key,entry);
                }else if(!Objects.equals(entry.getValue(),o)){
                    //值变化了 只需要put
                    json.put((String) entry.getKey(),entry.getValue());
                }
            }
            //移除重建的key
            for (Map.Entry<String, Entry> renamed : dels.entrySet()) {
                // The old name is removed and the new one put. A rename onto a key that already
                // exists overwrites that member's value.
                Entry entry = renamed.getValue();
                //从原来key中删除
                json.remove(renamed.getKey());
                //新的key同时值
                json.put((String) entry.getKey(),entry.getValue());
            }
        }

        private void apply(String parent, JSONArray array, Applier applier) throws JSONException {
            for (int i = 0; i < array.length(); i++) {
                Object o = array.opt(i);
                // Element paths append #index to the array's path; for example, /list#2.
                String path = parent+"#"+i;
                int finalI = i;
                Entry entry = new Entry() {
                    private Object k = finalI;
                    private Object v = o;
                    @Override
                    public Object getPath() {
                        return path;
                    }

                    @Override
                    public Object getKey() {
                        return k;
                    }

                    @Override
                    public Object getValue() {
                        return v;
                    }

                    @Override
                    public void setKey(Object k) {
                        this.k=k;
                    }

                    @Override
                    public void setValue(Object v) {
                        this.v=v;
                    }
                };

                // Elements that are objects or arrays are only descended into. The applier is
                // called for scalar elements alone, so it never sees an entry for a whole object
                // or array held inside an array.
                if(o instanceof JSONObject){
                    //遍历子类属性
                    apply(path, (JSONObject) o, applier);
                }else if(o instanceof JSONArray){

                    apply(path, (JSONArray) o, applier);
                }else{
                    applier.apply(entry);
                }
                //值变化了 只需要put
                if(!Objects.equals(entry.getValue(), o)){
                    // The element is written at the entry's current key, which must still be an
                    // Integer. A key changed to another index therefore writes there instead of
                    // renaming anything.
                    array.put((int) entry.getKey(),entry.getValue());
                }
            }
        }

    }

    /**
     * KEY 转换器
     */
    public static class KeyApplier implements Applier {
        /**
         * Maps full entry paths such as /a/b, not bare keys, to new key names.
         */
        private Map<Object, Object> keyMapping = new HashMap<>();

        /**
         * 映射
         *
         * @param src
         * @param tar
         */
        public KeyApplier map(String src, String tar) {
            keyMapping.put(src, tar);
            return this;
        }

        @Override
        public void apply(Entry key) {
            // The lookup uses the path, so only the member at that exact position is renamed;
            // entries whose path is not mapped keep their key.
            if (keyMapping.containsKey(key.getPath())) {
                key.setKey(keyMapping.get(key.getPath()));
            }
        }
    }

    public static class JsonkeyApplier extends KeyApplier{
        /**
         * new
         * @param object
         */
        public JsonkeyApplier(JSONObject object){
            // Each member name of object becomes a source path and its string value the target
            // key, with the name itself passed as the fallback to optString.
            for (String k : object.keySet()) {
                map(k,object.optString(k,k));
            }
        }

    }


    /**
     * Only delegates to source.apply; exceptions from the source or the applier propagate to the
     * caller.
     */
    void transform(Source source, Applier applier) throws Exception {
        source.apply(applier);
    }
}
