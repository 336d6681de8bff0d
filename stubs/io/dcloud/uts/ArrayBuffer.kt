// Stand-in for the app runtime's io.dcloud.uts.ArrayBuffer, which no registry serves: raw bytes,
// whose text form is their UTF-8 reading.
package io.dcloud.uts

open class ArrayBuffer(private val bytes: ByteArray) {
    override fun toString(): String = String(bytes, Charsets.UTF_8)
}
