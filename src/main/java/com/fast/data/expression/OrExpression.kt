/*
 * A binary expression whose two operands are joined by Op.or.
 */
package com.fast.data.expression

class OrExpression(left: Expression, right: Expression) : BinaryExpression(left, right, Op.or)
