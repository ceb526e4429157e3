/*
 * Tree node that hands itself to the matching visitor overload.
 */
package com.fast.data.expression

interface Expression {
    fun <T> accpt(context: T, visitor: ExpressionVisitor<T>)
}
