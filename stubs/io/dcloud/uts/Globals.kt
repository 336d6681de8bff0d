// Stand-in for the app runtime's io.dcloud.uts globals, which no registry serves:
// setTimeout and clearTimeout, Date.now(), and console.
package io.dcloud.uts

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

private val timerThread = Executors.newSingleThreadScheduledExecutor { task ->
    Thread(task, "uts-timers").apply { isDaemon = true }
}
private val timers = HashMap<Int, ScheduledFuture<*>>()
private var lastTimerId = 0

/** Runs [callback] once after [delay] milliseconds; the id that it returns cancels it. */
fun setTimeout(callback: () -> Unit, delay: Number): Number = synchronized(timers) {
    val id = ++lastTimerId
    timers[id] = timerThread.schedule({
        synchronized(timers) { timers.remove(id) }
        try {
            callback()
        } catch (err: Throwable) {
            console.error("Error in timer callback:", err)
        }
    }, delay.toLong(), TimeUnit.MILLISECONDS)
    id
}

fun clearTimeout(id: Number) {
    synchronized(timers) { timers.remove(id.toInt()) }?.cancel(false)
}

object Date {
    /** Milliseconds since the epoch. */
    fun now(): Number = System.currentTimeMillis()
}

@Suppress("ClassName")
object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))

    fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}
