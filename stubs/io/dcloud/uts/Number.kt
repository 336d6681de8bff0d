// Stand-in for the app runtime's io.dcloud.uts Number operators, which no registry serves:
// script numbers, kept whole while both sides are whole.
package io.dcloud.uts

private fun Number.isWhole(): Boolean = this is Int || this is Long || this is Short || this is Byte

private fun whole(value: Long): Number = if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value

operator fun Number.compareTo(other: Number): Int =
    if (isWhole() && other.isWhole()) toLong().compareTo(other.toLong()) else toDouble().compareTo(other.toDouble())

operator fun Number.plus(other: Number): Number =
    if (isWhole() && other.isWhole()) whole(toLong() + other.toLong()) else toDouble() + other.toDouble()

operator fun Number.inc(): Number = this.plus(1)

fun numberEquals(a: Number, b: Number): Boolean =
    if (a.isWhole() && b.isWhole()) a.toLong() == b.toLong() else a.toDouble() == b.toDouble()

/** The number in [radix] digits; a whole double prints without its ".0", as in the script language. */
fun Number.toString(radix: Int): String {
    val value = toDouble()
    // Only whole values use the radix: a fraction prints in decimal here, whereas the script
    // language gives "0.1" for (0.5).toString(2).
    return when {
        isWhole() -> java.lang.Long.toString(toLong(), radix)
        value % 1.0 == 0.0 && Math.abs(value) < 9.007199254740992E15 -> java.lang.Long.toString(value.toLong(), radix)
        else -> value.toString()
    }
}
