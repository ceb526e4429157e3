/*
 * Literal value node whose toString quotes strings, so "x" prints as 'x' while 5 prints as 5.
 */
package com.fast.data.expression

class ConstantExpression(val value: Any) : Expression {
    override fun <T> accpt(context: T, visitor: ExpressionVisitor<T>) {
        visitor.visit(context, this)
    }

    override fun toString(): String {
        return if (value is String) {
            "'$value'"
        } else {
            value.toString()
        }
    }
}
