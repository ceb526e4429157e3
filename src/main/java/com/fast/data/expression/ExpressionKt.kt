/*
 * Shared EmptyExpression instance, exposed to Java through the ExpressionKt class.
 */
@file:JvmName("ExpressionKt")

package com.fast.data.expression

val empty = EmptyExpression()
