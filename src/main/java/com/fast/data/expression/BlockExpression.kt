/*
 * Ordered, growable list of child expressions, where iteration and toString follow insertion
 * order.
 */
package com.fast.data.expression

open class BlockExpression : Expression, Iterable<Expression> {
    /**
     * Private, so children can only be appended through add.
     */
    private val expressions = mutableListOf<Expression>()

    fun add(expression: Expression) {
        expressions += expression
    }

    override fun iterator(): Iterator<Expression> = expressions.iterator()

    override fun <T> accpt(context: T, visitor: ExpressionVisitor<T>) {
        visitor.visit(context, this)
    }

    override fun toString(): String = expressions.toString()
}
