/*
 * Turns an expression tree into SQL text by double dispatch: each node's accpt calls back the
 * matching visit, which appends to the Context's buffer. Named blocks create child Contexts, and
 * the type of each child decides how its entries are laid out. The static visit starts from a top
 * Context and returns the collected text.
 */
package com.fast.data.store

import com.fast.data.expression.BinaryExpression
import com.fast.data.expression.BlockExpression
import com.fast.data.expression.ConstantExpression
import com.fast.data.expression.EmptyExpression
import com.fast.data.expression.Expression
import com.fast.data.expression.ExpressionType
import com.fast.data.expression.ExpressionVisitor
import com.fast.data.expression.NamedBlockExpression
import com.fast.data.expression.NamedExpression
import com.fast.data.expression.Op
import com.fast.tool.join

class SqlScriptTranslator : ExpressionVisitor<Context> {

    companion object {
        @JvmStatic
        fun visit(expression: Expression): String {
            val context = Context();
            val sqlScriptTranslator = SqlScriptTranslator();
            expression.accpt(context, sqlScriptTranslator);
            return context.content.toString();
        }
    }

    /**
     * An IntRange renders as a between pair, so 1..5 gives 1 and 5. A set renders as an in list,
     * so setOf("a", 2) gives ('a',2).
     */
    override fun visit(context: Context, constant: ConstantExpression) {
        context.content.append(
                when (val value = constant.value) {
                    is IntRange -> "${value.first} and ${value.last}"
                    is Set<*> -> "(${value.join(",") { if (it is String) quote(it) else it.toString() }})"
                    is String -> quote(value)
                    else -> constant
                }
        )
    }

    /**
     * Doubles embedded single quotes, so it's becomes 'it''s'.
     */
    private fun quote(text: String): String {
        return "'${text.replace("'", "''")}'"
    }

    override fun visit(context: Context, name: NamedExpression) {
        context.content.append(name.toString())
    }

    /**
     * Binary operands get parentheses so nesting survives; for example, two comparisons joined by
     * or render as (a = 1) or (b = 2).
     */
    private fun operand(context: Context, expression: Expression) {
        val nested = expression is BinaryExpression
        if (nested) context.content.append("(")
        expression.accpt(context, this)
        if (nested) context.content.append(")")
    }

    override fun visit(context: Context, binary: BinaryExpression) {
        val op = binary.op;
        // Not is written as a prefix, and only its left operand is rendered.
        if (op == Op.not) {
            context.content.append("not ")
            operand(context, binary.left)
            return
        }
        operand(context, binary.left);

        context.content.append(" ${when (op) {
            Op.eq -> "="
            Op.lt -> "<"
            Op.le -> "<="
            Op.gt -> ">"
            Op.ge -> ">="
            Op.ne -> "!="
            Op.into -> "in"
            else -> binary.op.value
        }} ");
        operand(context, binary.right);
    }

    override fun visit(context: Context, namedBlock: NamedBlockExpression) {
        val type = context.type;
        // At top level each entry becomes its own clause line, keyword then body, ending in \r\n.
        // The group and order keys expand to group by and order by.
        if (type == ExpressionType.top.value) {
            namedBlock.blocks.forEach {
                // The child Context takes the entry key as its type, so a named block nested under
                // select uses the select branch.
                val c = Context(it.key)
                it.value.accpt(c, this);
                context.content.append("${when {
                    it.key == ExpressionType.group.value -> "group by"
                    it.key == ExpressionType.order.value -> "order by"
                    else -> it.key
                }} ${c.content}\r\n");
            };
        } else if (type == ExpressionType.select.value) {
            // In a select context, entries are joined with commas as body as alias. Any other
            // context type appends nothing.
            context.content.join(namedBlock.blocks.entries, ",") { it ->
                val c = Context(it.key);
                it.value.accpt(c, this);
                "${c.content} as ${it.key}"
            };
        }

    }

    /**
     * Children are separated by commas with no trailing comma, and an empty block appends nothing.
     */
    override fun visit(context: Context, block: BlockExpression) {
        val iterator = block.iterator();
        if (iterator.hasNext()) {
            var next = iterator.next();
            next.accpt(context, this);
            while (iterator.hasNext()) {
                next = iterator.next();
                context.content.append(",");
                next.accpt(context, this);
            }
        }
    }

    override fun visit(context: Context, empty: EmptyExpression) {

    }


}
