package com.fast.data.store.an;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The script of a data method: the script itself, or @ and the name of a script in the manager.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Script
{
    String value() default "";

    ScriptType type() default ScriptType.None;

    String session() default "";
}
