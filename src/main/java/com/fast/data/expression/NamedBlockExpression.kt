/*
 * Name-keyed map of child expressions, used as the builder's root; putting a repeated key
 * overwrites its earlier entry.
 */
package com.fast.data.expression

class NamedBlockExpression(name: String = "") : NamedExpression(name) {
    val blocks = mutableMapOf<String, Expression>()
    fun put(name: String, expression: Expression) {
        blocks[name] = expression
    }

    override fun <T> accpt(context: T, visitor: ExpressionVisitor<T>) {
        visitor.visit(context, this)
    }

    override fun toString(): String {
        return blocks.toString()
    }
}
