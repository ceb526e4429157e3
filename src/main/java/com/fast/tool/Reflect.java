package com.fast.tool;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reads members by name, whatever their visibility.
 */
public class Reflect {

    /**
     * The field named name, else the result of a no-argument method of that name, else null.
     */
    public static Object get(Object obj, String name) {
        if (obj == null) {
            return null;
        }
        try {
            for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.getName().equals(name)) {
                        field.setAccessible(true);
                        return field.get(obj);
                    }
                }
                for (Method method : c.getDeclaredMethods()) {
                    if (method.getName().equals(name) && method.getParameterCount() == 0) {
                        method.setAccessible(true);
                        return method.invoke(obj);
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
        return null;
    }
}
