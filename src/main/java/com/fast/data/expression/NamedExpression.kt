/*
 * Leaf node for a column or identifier name, printed as the bare name.
 */
package com.fast.data.expression

open class NamedExpression(val name: String) : Expression {
    override fun <T> accpt(context: T, visitor: ExpressionVisitor<T>) {
        visitor.visit(context, this)
    }

    override fun toString(): String {
        return name
    }
}
