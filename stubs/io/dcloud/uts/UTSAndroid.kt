// Stand-in for the app runtime's io.dcloud.uts.UTSAndroid, which no registry serves:
// the app context that the host hands in, and the script language's typeof.
package io.dcloud.uts

import android.content.Context

object UTSAndroid {
    /** Handed in by the host (the app runtime) when the app starts. */
    @JvmField
    var appContext: Context? = null

    fun getAppContext(): Context? = appContext

    fun `typeof`(value: Any?): String = when (value) {
        is String -> "string"
        is Number -> "number"
        is Boolean -> "boolean"
        is Function<*> -> "function"
        else -> "object"
    }
}
