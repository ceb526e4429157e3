/*
 * Declares a runtime, inherited method annotation that carries a message and a pair of numeric
 * bounds.
 */
package com.fast.data.as;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface VerifyRange {
    public String message() default "";
    /**
     * The default min is the largest double, and the default max is Double.MIN_VALUE, which is the
     * smallest positive double, not a negative number.
     */
    public double min() default Double.MAX_VALUE;
    public double max() default Double.MIN_VALUE;
}
