/*
 * Runtime-retained marker for types, fields and methods, carrying an optional string value and a
 * LifeType that defaults to Instance.
 */
package com.fast.route.providers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.TYPE, ElementType.FIELD, ElementType.METHOD})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Instance {
    String value() default "";

    LifeType type() default LifeType.Instance;
}
