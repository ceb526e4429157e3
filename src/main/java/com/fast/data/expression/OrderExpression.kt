/*
 * Block that collects the order-by column names added by the builder.
 */
package com.fast.data.expression

class OrderExpression : BlockExpression()
