/*
 * Runtime method annotation carrying four optional strings: path, uri, name and type. It shares
 * its simple name with Request.Method, so code using both must qualify one.
 */
package com.fast.request.an;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Inherited
public @interface Method {
    String path() default "";

    String uri() default "";

    String name() default "";

    String type() default "";
}
