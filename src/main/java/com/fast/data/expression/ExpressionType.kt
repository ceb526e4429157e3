/*
 * Clause keys for the builder's root map; toString returns the same lowercase key.
 */
package com.fast.data.expression

enum class ExpressionType(val value: String) {
    where("where"), group("group"), order("order"), select("select"), define("define"), top("top");

    override fun toString(): String {
        return value
    }
}
