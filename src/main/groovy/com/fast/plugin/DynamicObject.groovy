/*
 * Wraps any object so that Groovy property reads and writes the wrapper lacks go to the wrapped
 * object's fields by reflection, private and inherited ones included.
 */
package com.fast.plugin

import java.lang.reflect.Field

public class DynamicObject {
    private def _obj

    DynamicObject(def obj) {
        _obj = obj
    }

    def propertyMissing(String name,def value) {
        Field field = getField(_obj.getClass(), name)
        field.setAccessible(true)
        return field.set(_obj, value)
    }

    def propertyMissing(String name) {
        Field field = getField(_obj.getClass(), name)
        field?.setAccessible(true)
        if (field!=null){
            // Reading a name that no class declares gives null instead of throwing.
            return field.get(_obj)
        }
        return null
    }

    public Field getField(Class<?> cls, String name) {
        Class cur = cls
        // walk up the class hierarchy until the field is found
        while (cur != null) {
            try {
                return cur.getDeclaredField(name)
            } catch (Exception e) {
                cur = cur.getSuperclass()
            }
        }
        // Null when no class in the chain declares the name. A subclass field hides a superclass
        // field of the same name.
        return null
    }
}
