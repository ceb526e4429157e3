/*
 * Per-node callbacks with a caller-supplied context; subclasses such as GroupExpression and
 * DefinitionExpression land in the BlockExpression and NamedExpression overloads.
 */
package com.fast.data.expression

interface ExpressionVisitor<TContext> {
    fun visit(context: TContext, constant: ConstantExpression)
    fun visit(context: TContext, name: NamedExpression)
    fun visit(context: TContext, binary: BinaryExpression)
    fun visit(context: TContext, namedBlock: NamedBlockExpression)
    fun visit(context: TContext, block: BlockExpression)
    fun visit(context: TContext, empty: EmptyExpression)
}
