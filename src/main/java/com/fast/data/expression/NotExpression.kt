/*
 * Negation stored as a binary node with empty on the right.
 */
package com.fast.data.expression

class NotExpression(left: Expression) : BinaryExpression(left, empty, Op.not) {
    override fun toString(): String {
       return "$op $left"
    }
}
