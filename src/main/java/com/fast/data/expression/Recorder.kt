/*
 * A string-keyed map that backs Kotlin property delegation. Reads and writes of a delegated
 * property go through get and put, under the key that getPropertyByName gives for the property.
 * Every get also stores its key per thread, so name reports the last key read on that thread.
 */
package com.fast.data.expression

import com.fast.tool.Type
import kotlin.reflect.KProperty

class Recorder : HashMap<String, Any?>() {
    private val currentName = ThreadLocal<String>();
    val name: String get() = currentName.get();

    override fun put(key: String, value: Any?): Any? {
        return super.put(key, value)
    }

    override fun get(key: String): Any? {
        // The key is recorded before the lookup, so name holds it even when the map has no entry.
        currentName.set(key);
        return super.get(key)
    }

    operator fun <THost, TOut> getValue(thisRef: THost, property: KProperty<*>): TOut? {
        val type = Type.getType(thisRef)
        val p = type.getPropertyByName(property.name)
        return this[p.name] as TOut?
    }

    operator fun <THost, TOut> setValue(thisRef: THost, property: KProperty<*>, value: TOut?) {
        val type = Type.getType(thisRef)
        val p = type.getPropertyByName(property.name)
        this[p.name] = value
    }


    inline fun <T> def(def: T) = NonNullRecorder(def)


    /**
     * 用它进行委托，在取值为空时使用默认值
     */
    inner class NonNullRecorder<T>(var value: T) {
        operator fun <THost> getValue(thisRef: THost, property: KProperty<*>): T {
            val type = Type.getType(thisRef)
            val p = type.getPropertyByName(property.name)
            // A stored null or a missing key yields the default given to def; for example, def(0)
            // reads as 0 until a value is set.
            return (this@Recorder[p.name] ?: this.value) as T
        }

        operator fun <THost> setValue(thisRef: THost, property: KProperty<*>, value: T) {
            val type = Type.getType(thisRef)
            val p = type.getPropertyByName(property.name)
            this@Recorder[p.name] = value
        }
    }


}
