/*
 * Runtime-retained, inherited setup annotation carrying one string value, which is empty unless
 * given.
 */
package com.fast.request.an.setup;

import com.fast.request.an.Setup;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Setup
public @interface Converter
{
    String value() default "";
}
