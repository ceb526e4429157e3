/*
 * A binary expression whose two operands are joined by Op.lt.
 */
package com.fast.data.expression

class LtExpression(left: Expression, right: Expression) : BinaryExpression(left, right, Op.lt)
