/*
 * Copies data between objects and string-keyed maps by walking the properties that getType reports
 * for an object's runtime class. The to methods read each readable property into a map. The from
 * methods write map values back into an object, creating nested objects through an ObjectCreator
 * and filling them recursively. Every value passes through a ValueConvertor before it is stored.
 * Each problem is wrapped in a ConvertException and handed to onError, whose boolean result
 * decides whether the running conversion stops and returns false. The logger and print flag set on
 * the instance are shared by all these calls.
 */
package com.fast.data;

import com.fast.log.Log;
import com.fast.tool.Type;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 数据转换
 */
public abstract class DataTransform {
    /**
     * 转换异常
     */
    public class ConvertException extends Exception {
        /**
         * When true, onError logs only the message, and does so even after setPrint(false). When
         * false, the whole exception is logged, and only while printing is enabled.
         */
        private boolean isOption = false;

        /**
         * new
         *
         * @param error
         */
        public ConvertException(String error) {
            super(error);
        }

        /**
         * new
         *
         * @param error
         * @param e
         */
        public ConvertException(String error, Exception e) {
            super(error, e);
        }

        /**
         * new
         *
         * @param error
         * @param isOption
         */
        public ConvertException(String error, boolean isOption) {
            super(error);
            this.isOption = isOption;
        }

        /**
         * new
         *
         * @param error
         * @param e
         * @param isOption
         */
        public ConvertException(String error, Exception e, boolean isOption) {
            super(error, e);
            this.isOption = isOption;
        }

        /**
         * Gets  is option.
         *
         * @return the is option
         */
        public boolean isOption() {
            return isOption;
        }

        /**
         * Sets is option.
         *
         * @param option the option
         */
        public void setOption(boolean option) {
            isOption = option;
        }
    }

    /**
     * 创建接口
     */
    public static interface ObjectCreator {
        /**
         * 创建
         *
         * @param tar
         * @return
         */
        Object create(Class<?> tar) throws Exception;
    }

    /**
     * 转换器
     */
    public static interface ValueConvertor {
        /**
         * 转换
         *
         * @param transform
         * @param creator
         * @param key
         * @param tarClass
         * @param value
         * @return
         */
        Object convert(DataTransform transform, ObjectCreator creator, String key, Class<?> tarClass, Object value);
    }

    /**
     * 默认转换
     */
    public static class DefaultValueConvertor implements ValueConvertor {
        /**
         * Returns the value unchanged; the shared _defConvert instance used by the overloads that
         * take no converter is one of these.
         */
        @Override
        public Object convert(DataTransform transform, ObjectCreator creator, String key, Class<?> tarClass, Object value) {
            return value;
        }
    }

    /**
     * 包装转换器
     */
    public static class ValueConvertWrapper implements ValueConvertor {
        /**
         * Delegate that receives every call; a null delegate makes convert throw
         * NullPointerException.
         */
        private ValueConvertor _converter;

        /**
         * New.
         *
         * @param converter the converter
         */
        public ValueConvertWrapper(ValueConvertor converter) {
            _converter = converter;
        }

        @Override
        public Object convert(DataTransform transform, ObjectCreator creator, String key, Class<?> tarClass, Object value) {
            return _converter.convert(transform, creator, key, tarClass, value);
        }
    }

    /**
     * 跳过指定名称的转换器
     */
    public static class SkipValueConvert extends ValueConvertWrapper {
        /**
         * Keys whose values are replaced by null, matched exactly against the property name passed
         * to convert.
         */
        private Set<String> _set = new HashSet<>();

        /**
         * New .
         *
         * @param valueConvert the value convert
         * @param names        the names
         */
        public SkipValueConvert(ValueConvertor valueConvert, String... names) {
            super(valueConvert);
            for (String name : names) {
                this._set.add(name);
            }
        }


        @Override
        public Object convert( DataTransform transform, ObjectCreator creator, String key, Class<?> tarClass, Object value) {
            // For a listed key the delegate is never called. In to this still stores the key with
            // a null value, while in from the null makes the property count as missing, so it is
            // left untouched.
            if (_set.contains(key)) {
                return null;
            }
            return super.convert(transform, creator, key, tarClass, value);
        }
    }

    /**
     * 反射
     */
    public class ReflectObjectCreator implements ObjectCreator {
        @Override
        public Object create(Class<?> cls) throws Exception {
            // Needs an accessible no-argument constructor. Interfaces and abstract types fail
            // here, and the exception reaches the caller's onError handling.
            return cls.newInstance();
        }
    }

    /**
     * 默认convert
     */
    private static ValueConvertor _defConvert = new DefaultValueConvertor();
    /**
     * Target of onError's messages; while it is null nothing is logged.
     */
    private Log _log;
    /**
     * Controls whether errors that are not optional are logged; optional ones are logged
     * regardless of this flag.
     */
    private boolean _printAll = true;

    /**
     * 类型获取
     *
     * @param cls
     * @return
     */
    public abstract Type getType(Class<?> cls);

    /**
     * 异常处理
     *
     * @param e
     * @return
     */
    public boolean onError(Exception e) {
        // This base version returns false on every path, so callers go on with the next property
        // or item. A subclass that returns true instead makes the running to or from method stop
        // and return false at that point.
        if (e instanceof ConvertException && ((ConvertException) e).isOption()) {
            if (_log != null) {
                _log.e(e.getMessage());
            }
        } else if (_printAll) {
            if (_log != null) {
                _log.error(e);
            }
        }
        //isBreak=false
        return false;
    }

    /**
     * 跳过说明指定处理Convert
     *
     * @param names
     * @return
     */
    public static ValueConvertor skip(String... names) {
        // Wraps the shared pass-through converter, so all other keys keep their values; for
        // example, skip("password") blanks only the property named password.
        return new SkipValueConvert(_defConvert, names);
    }

    /**
     * 跳过说明指定处理Convert
     *
     * @param valueConvert
     * @param names
     * @return
     */
    public static ValueConvertor skip(ValueConvertor valueConvert, String... names) {
        return new SkipValueConvert(valueConvert, names);
    }

    /**
     * 默认实例
     *
     * @return
     */
    public static DataTransform instance() {
        // Anonymous subclass that takes property metadata from Type.getType; other subclasses may
        // supply their own getType to change which properties are visited.
        return new DataTransform() {
            @Override
            public Type getType(Class<?> cls) {
                return Type.getType(cls);
            }
        };
    }

    /**
     * 转换
     *
     * @param list
     * @param tar
     * @param creator
     * @param converter
     */
    public boolean to(Collection list, Collection<Map<String, Object>> tar, ObjectCreator creator, ValueConvertor converter) {
        // Each item becomes a new map filled by the single-object to. The creator is asked for
        // Map.class, so it chooses the concrete map type. A false result from the inner call stops
        // the loop with false, and maps added to tar before that stay there.
        for (Object item : list) {
            Map<String, Object> map = null;
            try {
                map = (Map) creator.create(Map.class);
            } catch (Exception e) {
                if (onError(e)) {
                    return false;
                }
            }
            if (!to(item, map, converter)) {
                return false;
            }
            tar.add(map);
        }
        return true;
    }

    /**
     * 转换
     *
     * @param dataHost
     * @param tar
     */
    public boolean to(Object dataHost, Map<String, Object> tar) {
        return to(dataHost, tar, _defConvert);
    }

    /**
     * 转换
     *
     * @param dataHost
     * @param tar
     * @param converter
     */
    public boolean to(Object dataHost, Map<String, Object> tar, ValueConvertor converter) {
        // A null host yields false without touching tar; the list-based callers treat that false
        // as a stop signal.
        if (dataHost == null) {
            return false;
        }
        // Metadata is looked up for the object's runtime class, not for a declared type.
        Type type = getType(dataHost.getClass());
        for (Type.Property property : type.getProperties()) {

            String name = property.getName();
            if (!property.readable()) {
                onError(new ConvertException(name + " can not type", true));
                continue;
            }
            Object value = null;
            try {
                value = property.get(dataHost);
            } catch (Exception e) {
                if (onError(new ConvertException("type "+property.getName() + " type fail", e))) {
                    return false;
                }
            }
            // Null property values are left out of the map entirely. The converter gets a null
            // creator here, so it cannot build objects through it. Whatever the converter returns,
            // null included, is stored under the property name.
            if (value != null) {
                //convert
                value = converter.convert(this,null, property.getName(), property.getType(), value);
                tar.put(name, value);
            }
        }
        return true;
    }

    /**
     * 获取数据渲染
     *
     * @param src
     * @param dataHost
     * @param creator
     * @param converter
     */
    public boolean from(Map<String, Object> src, Object dataHost, ObjectCreator creator, ValueConvertor converter) {
        // A null host yields false, which the list-based callers treat as a stop signal.
        if (dataHost == null) {
            return false;
        }
        Type type = getType(dataHost.getClass());
        for (Type.Property property : type.getProperties()) {
            String name = property.getName();
            // A missing key and a key mapped to null both give null here.
            Object value = src.get(name);
            // The value goes straight to the converter when Type.isSerializerType accepts the
            // property type, or when Type.isSub accepts the value's class against it. Everything
            // else is treated as a nested object to build.
            if (Type.isSerializerType(property.getType()) ||
                    (value != null && Type.isSub(value.getClass(), property.getType()))) {
                value = converter.convert(this,creator, property.getName(), property.getType(),value);
            } else {
                // A property that the host itself fits is filled only from a nested map, since the
                // parent map would fill it again without end.
                if (!(value instanceof Map) && property.getType().isInstance(dataHost)) {
                    continue;
                }
                try {
                    // Example: for src {"user":{"id":1}} and a property user of a bean type, a new
                    // object is created and filled from the inner map {"id":1}. If src has no user
                    // key, the new object is filled from src itself, so flat top-level keys such
                    // as id are used.
                    Object host = creator.create(property.getType());
                    Map<String, Object> map = src;
                    if (value instanceof Map) {
                        map = (Map) value;
                    }
                    // False here comes from a null host (the creator returned null) or from a stop
                    // signalled by onError inside the recursion. The property is then reported as
                    // missing and skipped.
                    boolean res = from(map, host, creator, converter);
                    //检查是否需要为空
                    if (!res) {
                        //数据没有
                        if (onError(new ConvertException(name + " type is null", true))) {
                            return false;
                        }
                        continue;
                    }
                    value = host;
                } catch (Exception e) {
                    if (onError(new ConvertException("set " + property.getName() + " type fail", e))) {
                        return false;
                    }
                    continue;
                }
            }

            // Reached when the converter returned null, for instance for a skipped key or an
            // absent value; the object's existing property value is kept.
            if (value == null) {
                //数据没有
                if (onError(new ConvertException(name + " type is null", true))) {
                    return false;
                }
                continue;
            }
            // Checked only after a value was found, so a read-only property raises an optional
            // error only when the map actually supplies a value for it.
            if (!property.writable()) {
                if (onError(new ConvertException(name + " can not set", true))) {
                    return false;
                }
                continue;
            }

            //set test invoke
            try {
                // Setter failures carry their cause and are not optional, so onError logs them as
                // full errors when printing is on.
                property.setValue(dataHost, value);
            } catch (Exception e) {
                if (onError(new ConvertException("set " + property.getName() + " type fail", e))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @param src
     * @param list
     * @param creator
     * @param cls
     * @param converter
     */
    public boolean from(Iterable<Map<String, Object>> src, Collection list, ObjectCreator creator, Class<?> cls, ValueConvertor converter) {
        Object obj;
        for (Map<String, Object> item : src) {
            try {
                // Creates one object of cls per map. If creation fails and onError lets processing
                // go on, obj is null, so the single-object from returns false and the whole method
                // returns false. Objects already added to list stay there.
                obj = creator.create(cls);
            } catch (Exception e) {
                if (onError(e)) {
                    return false;
                }
                obj = null;
            }
            if (!from(item, obj, creator, converter)) {
                return false;
            }
            list.add(obj);
        }
        return true;
    }

    /**
     * @param src
     * @param array
     * @param creator
     * @param cls
     * @param converter
     */
    public <T> boolean from(Iterable<Map<String, Object>> src, T[] array, ObjectCreator creator, Class<?> cls, ValueConvertor converter) {
        Object obj;
        int i = 0;
        for (Map<String, Object> item : src) {
            try {
                obj = creator.create(cls);
            } catch (Exception e) {
                if (onError(e)) {
                    return false;
                }
                obj = null;
            }
            if (!from(item, obj, creator, converter)) {
                return false;
            }
            // The i-th map fills slot i, and slots past the last map keep their contents. An array
            // shorter than src makes Array.set throw ArrayIndexOutOfBoundsException.
            Array.set(array, i, obj);
            i++;
        }
        return true;
    }

    /**
     * 解析
     *
     * @param src
     * @param list
     * @param creator
     * @param cls
     */
    public boolean from(Iterable<Map<String, Object>> src, Collection list, ObjectCreator creator, Class<?> cls) {
        Object obj;
        for (Map<String, Object> item : src) {
            try {
                obj = creator.create(cls);
            } catch (Exception e) {
                if (onError(e)) {
                    return false;
                }
                obj = null;
            }
            // Same loop as the converter overload, with values stored as read.
            if (!from(item, obj, creator, _defConvert)) {
                return false;
            }
            list.add(obj);
        }
        return true;
    }

    /**
     * @param src
     * @param list
     * @param cls
     */
    public boolean from(Iterable<Map<String, Object>> src, Collection list, Class<?> cls) {
        // Creates each object by reflection, so cls needs an accessible no-argument constructor.
        return from(src, list, new ReflectObjectCreator(), cls);
    }

    /**
     * @param src
     * @param list
     * @param cls
     * @param valueConvert
     */
    public boolean from(Iterable<Map<String, Object>> src, Collection list, Class<?> cls, ValueConvertor valueConvert) {
        return from(src, list, new ReflectObjectCreator(), cls, valueConvert);
    }

    /**
     * @param src
     * @param dataHost
     */
    public boolean from(Map<String, Object> src, Object dataHost) {
        // Shortest form: nested objects are created by reflection and values are stored as read.
        return from(src, dataHost, new ReflectObjectCreator(), _defConvert);
    }

    /**
     * @param src
     * @param dataHost
     * @param creator
     */
    public boolean from(Map<String, Object> src, Object dataHost, ObjectCreator creator) {
        return from(src, dataHost, creator, _defConvert);
    }

    /**
     * @param src
     * @param dataHost
     * @param convert
     */
    public boolean from(Map<String, Object> src, Object dataHost, ValueConvertor convert) {
        return from(src, dataHost, new ReflectObjectCreator(), convert);
    }

    /**
     * @param logger
     */
    public void setLogger(Log logger) {
        // May be null, which silences all logging in onError.
        _log = logger;
    }

    /**
     * @param flag
     */
    public void setPrint(boolean flag) {
        // Passing false hides only errors that are not optional.
        _printAll = flag;
    }
}
