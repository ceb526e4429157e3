/*
 * Base for two-operand nodes, dispatched to the visitor's BinaryExpression overload and printed
 * like (a eq 1).
 */
package com.fast.data.expression

abstract class BinaryExpression(val left: Expression, val right: Expression, val op: Op) : Expression {
    override fun <T> accpt(context: T, visitor: ExpressionVisitor<T>) {
        visitor.visit(context, this)
    }

    override fun toString(): String {
        return "($left $op $right)"
    }
}
