/*
 * A binary expression whose two operands are joined by Op.and.
 */
package com.fast.data.expression

class AndExpression(left: Expression, right: Expression) : BinaryExpression(left, right, Op.and)
