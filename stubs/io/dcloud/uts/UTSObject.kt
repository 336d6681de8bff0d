// Stand-in for the app runtime's io.dcloud.uts object types, which no registry serves:
// the base of the module's type classes, and the markers that its type files use.
package io.dcloud.uts

import java.lang.reflect.Modifier

open class UTSObject {
    /** The object's fields by name, base class first, each in the order it is declared. */
    internal fun fields(): LinkedHashMap<String, Any?> {
        val fields = LinkedHashMap<String, Any?>()
        generateSequence<Class<*>>(javaClass) { it.superclass }
            .takeWhile { it != UTSObject::class.java }
            .toList().asReversed()
            .flatMap { type -> type.declaredFields.filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic } }
            .forEach { field ->
                field.isAccessible = true
                fields[field.name] = field.get(this)
            }
        return fields
    }

    override fun toString(): String = keyValueText(fields())
}

/** `{key: value, …}`, as the host shows an object. */
internal fun keyValueText(entries: LinkedHashMap<String, Any?>): String =
    entries.entries.joinToString(", ", "{", "}") { "${it.key}: ${it.value}" }

/** Marks a field that must not be null when the object is made from JSON. */
annotation class JsonNotNull

/** A string enum of the script language: each entry carries its string value. */
interface UTSEnumString {
    val value: String
}

/** A number enum of the script language: each entry carries its number value. */
interface UTSEnumInt {
    val value: Int
}
