/*
 * A binary expression whose two operands are joined by Op.eq.
 */
package com.fast.data.expression

class EqualExpression(left: Expression, right: Expression) : BinaryExpression(left, right, Op.eq)
