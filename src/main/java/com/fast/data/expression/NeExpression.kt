/*
 * A binary expression whose two operands are joined by Op.ne.
 */
package com.fast.data.expression

class NeExpression(left: Expression, right: Expression) : BinaryExpression(left, right, Op.ne)
