/*
 * Operator tags for binary nodes; toString yields the lowercase word used in printed expressions.
 */
package com.fast.data.expression

enum class Op(val value: String) {
    and("and"), or("or"), not("not"), gt("gt"), lt("lt"), ge("ge"), le("le"), eq("eq"), into("into"), ne("ne"), between("between");

    override fun toString(): String {
        return value
    }

}
