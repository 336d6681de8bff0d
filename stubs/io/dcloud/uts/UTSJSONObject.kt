// Stand-in for the app runtime's io.dcloud.uts.UTSJSONObject, which no registry serves:
// a script object literal, with keys in the order they were set.
package io.dcloud.uts

import kotlin.reflect.KClass
import kotlin.reflect.full.primaryConstructor

open class UTSJSONObject {
    private val entries = LinkedHashMap<String, Any?>()

    operator fun get(key: String): Any? = entries[key]

    fun hasOwnProperty(key: String): Boolean = entries.containsKey(key)

    operator fun set(key: String, value: Any?) {
        entries[key] = value
    }

    override fun toString(): String = keyValueText(entries)

    companion object {
        /**
         * Copies the fields of [source] into [target], as Object.assign does, and hands out what
         * [target] then holds as a new T, made through T's primary constructor.
         */
        inline fun <reified T : Any> assign(target: UTSJSONObject, source: Any): T = assign(T::class, target, source)

        fun <T : Any> assign(type: KClass<T>, target: UTSJSONObject, source: Any): T {
            target.entries.putAll(if (source is UTSJSONObject) source.entries else (source as UTSObject).fields())
            val constructor = type.primaryConstructor!!
            return constructor.callBy(constructor.parameters.filter { it.name in target.entries }.associateWith { target.entries[it.name] })
        }
    }
}

/** An object literal: `_uO("key" to value, …)`. */
fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject {
    val result = UTSJSONObject()
    for ((key, value) in pairs) {
        result[key] = value
    }
    return result
}
