/*
 * A binary expression whose two operands are joined by Op.ge.
 */
package com.fast.data.expression

class GeExpression(left: Expression, right: Expression) : BinaryExpression(left, right, Op.ge)
