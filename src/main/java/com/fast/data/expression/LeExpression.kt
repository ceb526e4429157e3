/*
 * A binary expression whose two operands are joined by Op.le.
 */
package com.fast.data.expression

class LeExpression(left: Expression, right: Expression) : BinaryExpression(left, right, Op.le)
