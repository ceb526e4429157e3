/*
 * A binary expression whose two operands are joined by Op.into.
 */
package com.fast.data.expression

class IntoExpression(left: Expression, right: Expression) : BinaryExpression(left, right, Op.into)
