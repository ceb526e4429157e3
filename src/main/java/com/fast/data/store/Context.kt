/*
 * An output buffer for translation, tagged with the kind of clause being written.
 */
package com.fast.data.store

import com.fast.data.expression.ExpressionType

class Context(val type: String = ExpressionType.top.value) {
    val content = StringBuilder()
    override fun toString(): String {
        return "Context[${content}]";
    }

}
