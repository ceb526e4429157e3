/*
 * Anything that exposes a Recorder, from which ExpressionBuilder reads column names.
 */
package com.fast.data.expression

interface DataRecord {
    val recorder: Recorder
}
