/*
 * Runtime-retained, inherited setup annotation carrying one int value, which is -1 unless given.
 */
package com.fast.request.an.setup;

import com.fast.request.an.Setup;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Setup
public @interface ConnectTimeout
{
    int value() default -1;
}
