// Stand-in for the app runtime's io.dcloud.uts.Map, which no registry serves: a script Map,
// keeping keys in the order they were set.
package io.dcloud.uts

/**
 * Only size, get, set, has, delete and clear exist in this stub; a script Map also has forEach,
 * keys, values and entries.
 */
open class Map<K, V> {
    private val entries = LinkedHashMap<K, V>()

    val size: Number
        get() = entries.size

    fun get(key: K): V? = entries[key]

    fun set(key: K, value: V): Map<K, V> {
        entries[key] = value
        return this
    }

    fun has(key: K): Boolean = entries.containsKey(key)

    fun delete(key: K): Boolean {
        val had = has(key)
        entries.remove(key)
        return had
    }

    fun clear() = entries.clear()
}
