// Stand-in for the app runtime's io.dcloud.uts.UTSCallback, which no registry serves:
// the bridge's handle on a script function, called with the arguments that the module passes.
package io.dcloud.uts

open class UTSCallback(private val function: (Array<out Any?>) -> Unit) {
    /** A Kotlin function that the module keeps for this script function. */
    var fnJS: Any? = null

    fun invoke(vararg args: Any?) = function(args)
}
