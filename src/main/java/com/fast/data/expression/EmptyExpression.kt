/*
 * Placeholder node with no content, printed as (), and used as NotExpression's right operand.
 */
package com.fast.data.expression

class EmptyExpression : Expression {
    override fun <T> accpt(context: T, visitor: ExpressionVisitor<T>) {
        visitor.visit(context, this)
    }

    override fun toString(): String {
        return "()"
    }
}
