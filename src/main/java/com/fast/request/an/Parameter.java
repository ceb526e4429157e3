/*
 * Runtime name and value pair with no declared target; using it more than once on one element
 * collects the copies into Parameters.
 */
package com.fast.request.an;

import java.lang.annotation.Inherited;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@Repeatable(Parameters.class)
@Inherited
public @interface Parameter {
    String name() default "";

    String value() default "";
}
