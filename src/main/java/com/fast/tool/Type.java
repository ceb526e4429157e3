/*
 * Scans a class once for properties: instance fields along the superclass chain and public get, is
 * and set methods, matched by name. getType caches each Type in a concurrent map, so every caller
 * shares one scan per class. Each Property reads through its getter when there is one, else
 * through its field, and writes through its setter, else through its field, opening private
 * members with setAccessible. The results are kept under two keys: the display name (an Alias or
 * the declared name) and the declared name.
 */
package com.fast.tool;

import com.fast.tool.ans.Alias;
import com.fast.tool.ans.Ignore;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The readable and writable properties of a class: its fields and bean getters and setters.
 * An Alias renames a property, an Ignore leaves it out.
 */
public class Type {

    private static final Map<Class<?>, Type> types = new ConcurrentHashMap<>();

    private final Map<String, Property> _byName = new LinkedHashMap<>();
    private final Map<String, Property> _byOrigin = new LinkedHashMap<>();

    /**
     * The type of a class, or of an object's class.
     */
    public static Type getType(Object obj) {
        // A Class argument is used as it is, so getType(String.class) and getType("x") return the
        // same Type; null throws NullPointerException.
        Class<?> cls = obj instanceof Class ? (Class<?>) obj : obj.getClass();
        return types.computeIfAbsent(cls, Type::new);
    }

    private Type(Class<?> cls) {
        Map<String, Property> found = new LinkedHashMap<>();
        List<Class<?>> chain = new ArrayList<>();
        // The chain runs from the top superclass down and stops before Object, so inherited fields
        // come first, and a subclass field with the same name then replaces the inherited one in
        // that Property.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            chain.add(0, c);
        }
        for (Class<?> c : chain) {
            for (Field field : c.getDeclaredFields()) {
                int m = field.getModifiers();
                // Static, transient and synthetic fields are skipped, as are names containing $.
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || field.isSynthetic()
                        || field.getName().contains("$")) {
                    continue;
                }
                property(found, field.getName()).field = field;
            }
        }
        // getMethods returns only public methods, inherited ones included, so a private getter
        // never becomes part of a property while a private field does.
        for (Method method : cls.getMethods()) {
            String n = method.getName();
            if (Modifier.isStatic(method.getModifiers()) || method.getDeclaringClass() == Object.class) {
                continue;
            }
            if (method.getParameterCount() == 0 && method.getReturnType() != void.class) {
                if (n.startsWith("get") && n.length() > 3) {
                    property(found, decapitalize(n.substring(3))).getter = method;
                } else if (n.startsWith("is") && n.length() > 2 && method.getReturnType() == boolean.class) {
                    property(found, decapitalize(n.substring(2))).getter = method;
                }
            } else if (method.getParameterCount() == 1 && n.startsWith("set") && n.length() > 3) {
                property(found, decapitalize(n.substring(3))).setter = method;
            }
        }
        for (Property p : found.values()) {
            if (p.ignored()) {
                continue;
            }
            Alias alias = p.annotation(Alias.class);
            // A non-empty Alias renames: field userName with Alias("user") is found by
            // getProerty("user") and by getPropertyByName("userName"). If two properties end up
            // with the same name, the later one replaces the earlier one in _byName.
            p.name = alias != null && !alias.value().isEmpty() ? alias.value() : p.origin;
            _byName.put(p.name, p);
            _byOrigin.put(p.origin, p);
        }
    }

    private static Property property(Map<String, Property> found, String origin) {
        return found.computeIfAbsent(origin, Property::new);
    }

    private static String decapitalize(String name) {
        // Only the first letter is lowered: getName gives name and getURL gives uRL. A getter
        // joins a field only when the two names then match exactly.
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    public Collection<Property> getProperties() {
        return _byName.values();
    }

    /**
     * The property under its (alias) name, or null.
     */
    public Property getProerty(String name) {
        return _byName.get(name);
    }

    /**
     * The property under the name it is declared with, or null.
     */
    public Property getPropertyByName(String name) {
        return _byOrigin.get(name);
    }

    public static boolean isPrimitiveType(Class<?> cls) {
        // && binds tighter than ||, so the java.lang check applies only to Number types: Integer
        // passes, but BigDecimal and AtomicInteger do not.
        return cls.isPrimitive() || cls == Boolean.class || cls == Character.class
                || Number.class.isAssignableFrom(cls) && cls.getName().startsWith("java.lang.");
    }

    /**
     * Values a serializer writes as they are: primitives, text, numbers, dates, enums, arrays,
     * collections and maps.
     */
    public static boolean isSerializerType(Class<?> cls) {
        // Unlike isPrimitiveType, any Number counts here, BigDecimal included.
        return isPrimitiveType(cls) || CharSequence.class.isAssignableFrom(cls)
                || Number.class.isAssignableFrom(cls) || Date.class.isAssignableFrom(cls)
                || cls.isEnum() || cls.isArray() || Collection.class.isAssignableFrom(cls)
                || Map.class.isAssignableFrom(cls);
    }

    public static boolean isSub(Class<?> cls, Class<?> parent) {
        return parent.isAssignableFrom(cls);
    }

    public static class Property {
        private final String origin;
        private String name;
        private Field field;
        private Method getter;
        private Method setter;

        private Property(String origin) {
            this.origin = origin;
        }

        private <A extends java.lang.annotation.Annotation> A annotation(Class<A> type) {
            // The getter is checked first, then the field, then the setter, so an Alias on the
            // getter wins over one on the field.
            for (AnnotatedElement e : new AnnotatedElement[]{getter, field, setter}) {
                if (e != null && e.getAnnotation(type) != null) {
                    return e.getAnnotation(type);
                }
            }
            return null;
        }

        private boolean ignored() {
            // Drops properties with an Ignore on any part, and write-only ones that have only a
            // setter.
            return annotation(Ignore.class) != null || getter == null && field == null;
        }

        public String getName() {
            return name;
        }

        public Class<?> getType() {
            // Every listed property has a getter or a field, because ignored() drops the rest, so
            // one of the two branches always applies.
            return getter != null ? getter.getReturnType() : field.getType();
        }

        public boolean readable() {
            return getter != null || field != null;
        }

        public boolean writable() {
            return setter != null || field != null && !Modifier.isFinal(field.getModifiers());
        }

        public Object get(Object obj) {
            try {
                // An exception thrown by the getter arrives as InvocationTargetException and is
                // rethrown with the property name.
                if (getter != null) {
                    getter.setAccessible(true);
                    return getter.invoke(obj);
                }
                field.setAccessible(true);
                return field.get(obj);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("read " + name + " failed", e);
            }
        }

        public void setValue(Object obj, Object value) {
            try {
                // The setter wins over the field; a property that has neither reports writable()
                // as false and should not be passed here.
                if (setter != null) {
                    setter.setAccessible(true);
                    setter.invoke(obj, value);
                } else {
                    field.setAccessible(true);
                    field.set(obj, value);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("write " + name + " failed", e);
            }
        }
    }
}
