/*
 * A binary expression whose two operands are joined by Op.gt.
 */
package com.fast.data.expression

class GtExpression(left: Expression, right: Expression) : BinaryExpression(left, right, Op.gt)
