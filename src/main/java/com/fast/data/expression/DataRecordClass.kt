/*
 * Default DataRecord holding the given Recorder, or a freshly created one.
 */
package com.fast.data.expression

open class DataRecordClass(rd: Recorder = Recorder()) : DataRecord {
    override val recorder = rd
}
