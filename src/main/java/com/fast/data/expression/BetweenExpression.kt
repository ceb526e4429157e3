/*
 * A binary expression whose two operands are joined by Op.between.
 */
package com.fast.data.expression

class BetweenExpression(left: Expression, right: Expression) : BinaryExpression(left, right, Op.between)
