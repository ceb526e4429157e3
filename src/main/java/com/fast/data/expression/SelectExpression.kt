/*
 * A block expression subtype that adds no members of its own.
 */
package com.fast.data.expression

class SelectExpression : BlockExpression() {

}
