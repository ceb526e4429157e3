/*
 * Column declaration node carrying modifiers, a Java type and the inherited name.
 */
package com.fast.data.expression

class DefinitionExpression(val modifiers: Int, val type: Class<*>, name: String) : NamedExpression(name)
