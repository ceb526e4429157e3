/*
 * Runtime-retained annotation for types, fields and methods, holding a class path string, a
 * resolve flag that defaults to true, and a LifeType that defaults to Instance.
 */
package com.fast.route.providers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.TYPE, ElementType.FIELD, ElementType.METHOD})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Provider {

    /**
     * class full path
     */
    String value() default "";

    boolean resolve() default true;

    /**
     * 返回对象的声明周期
     */
    LifeType life() default LifeType.Instance;
}
