// Stand-in for the app runtime's io.dcloud.uts.UTSArray, which no registry serves: a script array.
package io.dcloud.uts

open class UTSArray<E> : ArrayList<E>() {
    val length: Number
        get() = size

    fun push(vararg items: E): Number {
        addAll(items)
        return size
    }

    /** Removes and returns the first element, or null when the array is empty. */
    fun shift(): E? = if (isEmpty()) null else removeAt(0)

    /** Removes [deleteCount] elements from [start] and returns them. */
    fun splice(start: Number, deleteCount: Number): UTSArray<E> {
        // A negative start, or one past the end, throws here, whereas a script array counts a
        // negative start back from the end and clamps one past it.
        val range = subList(start.toInt(), minOf(size, start.toInt() + deleteCount.toInt()))
        val removed = utsArrayOf<E>()
        removed.addAll(range)
        range.clear()
        return removed
    }

    /** The index of the first element that [predicate] holds for, or -1. */
    fun findIndex(predicate: (E) -> Boolean): Int = indexOfFirst(predicate)

    /** A shallow copy. */
    fun slice(): UTSArray<E> {
        val copy = utsArrayOf<E>()
        copy.addAll(this)
        return copy
    }

    companion object {
        fun isArray(value: Any?): Boolean = value is UTSArray<*>
    }
}

fun <E> utsArrayOf(vararg items: E): UTSArray<E> {
    val array = UTSArray<E>()
    array.addAll(items)
    return array
}

/** An array literal: `_uA(a, b, …)`. */
fun <E> _uA(vararg items: E): UTSArray<E> = utsArrayOf(*items)
