/*
 * Builds an expression tree from a DSL run against a record of type T. The constructor runs the
 * DSL at once. Each clause call (define, select, where, group, order) stores its result in the
 * shared blocks map under its ExpressionType key, so a repeated clause replaces the earlier one.
 * Comparison infixes ignore their receiver's value and pair the column name from t.recorder.name
 * at call time with a ConstantExpression of the argument.
 */
package com.fast.data.expression

import com.fast.tool.Type

class ExpressionBuilder<T : DataRecord>(val t: T, block: ExpressionBuilder<T>.() -> Unit) {

    /**
     * Root map returned to callers; it is declared before init so it already exists when the DSL
     * block runs.
     */
    val blocks = NamedBlockExpression()

    init {
        apply(block)
    }

    companion object {
        /**
         * For example, record.expression { where { ... }; order { ... } } returns the filled map,
         * whose entries keep call order: where, then order.
         */
        fun <T : DataRecord> T.expression(block: ExpressionBuilder<T>.() -> Unit): Expression {
            return ExpressionBuilder(this, block).blocks
        }
    }

    /**
     * Read fresh on every call, so the name reflects the recorder's state at that moment.
     */
    private fun name() = t.recorder.name

    infix fun Any?.exp(any: Any?) = name(name())


    fun define(block: T.() -> Any) {
        val obj = t.block()
        val namedBlocks = NamedBlockExpression()
        // Each property of the returned object becomes a DefinitionExpression keyed by its name,
        // with modifiers 0 and the property's type.
        for (property in Type.getType(obj).properties) {
            val definition = DefinitionExpression(0, property.type, property.name)
            namedBlocks.put(property.name, definition)
        }
        blocks.put(ExpressionType.define.value, namedBlocks)
    }

    fun select(block: T.() -> Any) {
        val obj = t.block()
        val namedBlocks = NamedBlockExpression()
        for (property in Type.getType(obj).properties) {
            val name = property.name
            // The cast throws if a property value is not an Expression, including when it is null.
            val value = property.get(obj) as Expression
            namedBlocks.put(name, value)
        }
        blocks.put(ExpressionType.select.value, namedBlocks)
    }

    fun where(block: T.() -> Expression) {
        val value = t.block()
        blocks.put(ExpressionType.where.value, value)
    }

    fun group(block: GroupExpression.() -> Unit) {
        val groupExpression = GroupExpression()
        groupExpression.apply(block)
        blocks.put(ExpressionType.group.value, groupExpression)
    }

    /**
     * Runs the block on t only for its effect on the recorder, then appends the recorder's current
     * name to this group.
     */
    fun GroupExpression.by(block: T.() -> Any) {
        t.block()
        add(name(name()))
    }

    fun order(block: OrderExpression.() -> Unit) {
        val orderExpression = OrderExpression()
        orderExpression.apply(block)
        blocks.put(ExpressionType.order.value, orderExpression)
    }

    fun OrderExpression.by(block: T.() -> Any) {
        t.block()
        add(name(name()))
    }

    infix fun Number?.eq(value: Number): Expression {
        // The left side is the recorder name and the right side is the literal; the receiver value
        // itself is not used.
        return EqualExpression(name(name()), constant(value))
    }

    infix fun String?.eq(value: String): Expression {
        return EqualExpression(name(name()), constant(value))
    }

    infix fun Boolean?.eq(value: Boolean): Expression {
        return EqualExpression(name(name()), constant(value))
    }

    infix fun Number?.lt(value: Number): Expression {
        return LtExpression(name(name()), constant(value))
    }

    infix fun Number?.le(value: Number): Expression {
        return LeExpression(name(name()), constant(value))
    }

    infix fun Number?.gt(value: Number): Expression {
        return GtExpression(name(name()), constant(value))
    }

    infix fun Number?.ge(value: Number): Expression {
        return GeExpression(name(name()), constant(value))
    }

    infix fun Number?.ne(value: Number): Expression {
        return NeExpression(name(name()), constant(value))
    }

    infix fun Expression.and(expression: Expression): Expression {
        return AndExpression(this, expression)
    }

    /**
     * The block is evaluated immediately, not deferred.
     */
    infix fun Expression.and(block: () -> Expression): Expression {
        return and(block())
    }

    infix fun Expression.or(expression: Expression): Expression {
        return OrExpression(this, expression)
    }

    infix fun Expression.or(block: () -> Expression): Expression {
        return or(block())
    }

    infix fun Expression.not(block: () -> Expression): Expression {
        return NotExpression(block())
    }

    infix fun Expression.not(expression: Expression): Expression {
        return NotExpression(expression)
    }

    infix fun String?.into(set: Set<String>): Expression {
        return IntoExpression(name(name()), constant(set))
    }

    infix fun Number?.into(set: Set<Number>): Expression {
        return IntoExpression(name(name()), constant(set))
    }

    /**
     * The whole IntRange, e.g. 1..10, is kept as a single constant.
     */
    infix fun Number?.between(range: IntRange): Expression {
        return BetweenExpression(name(name()), constant(range))
    }

    fun name(name: String): Expression = NamedExpression(name)

    fun constant(value: Any): Expression = ConstantExpression(value)
}
