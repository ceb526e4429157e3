/*
 * Declares an annotation that carries one name string and can be placed on classes, fields and
 * methods.
 */
package com.fast.tool.ans;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets reflection read the name.
 */
@Target({ElementType.METHOD, ElementType.TYPE, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Alias {
	/**
	 * 标注在类上则表示本类的别名
	 * 标注在属性与方法上，该名称将覆盖原名
	 */
	String value() default "";
}
