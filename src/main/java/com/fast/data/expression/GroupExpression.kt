/*
 * Block that collects the group-by column names added by the builder.
 */
package com.fast.data.expression

class GroupExpression : BlockExpression()
