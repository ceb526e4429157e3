/*
 * Kotlin extension forms of StrUtil.join, called from Java through the class Join; the
 * StringBuilder form returns its receiver for chaining.
 */
@file:JvmName("Join")

package com.fast.tool

fun <T> Iterable<T>.join(mid: Any, transform: (T) -> String): String =
        StrUtil.join(this, mid, transform).toString()

fun <T> StringBuilder.join(list: Iterable<T>, mid: Any, transform: (T) -> String): StringBuilder {
    StrUtil.join(this, list, mid, transform)
    return this
}
