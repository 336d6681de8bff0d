// Stand-in for the app runtime's io.dcloud.uts promise and error types, which no registry serves:
// a script Promise that settles once, and its hand-over to kotlinx.coroutines.
package io.dcloud.uts

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

open class UTSError(message: String) : Exception(message)

open class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
    private var settled = false
    private var fulfilled = false
    private var result: Any? = null
    private val reactions = ArrayList<() -> Unit>()

    init {
        try {
            executor({ value -> settle(true, value) }, { reason -> settle(false, reason) })
        } catch (err: Throwable) {
            settle(false, err)
        }
    }

    private fun settle(ok: Boolean, value: Any?) {
        val pending: List<() -> Unit>
        synchronized(this) {
            if (settled) return
            settled = true
            fulfilled = ok
            result = value
            pending = reactions.toList()
            reactions.clear()
        }
        pending.forEach { it() }
    }

    /** Runs [reaction] with the outcome once the promise has settled, at once if it already has. */
    private fun whenSettled(reaction: (Boolean, Any?) -> Unit) {
        synchronized(this) {
            if (!settled) {
                reactions.add { reaction(fulfilled, result) }
                return
            }
        }
        // Reactions run at once on the calling or settling thread, whereas a script Promise always
        // runs its then and catch handlers later, as a queued job.
        reaction(fulfilled, result)
    }

    @Suppress("UNCHECKED_CAST")
    fun <R> then(onFulfilled: (T) -> R): UTSPromise<R> = UTSPromise { resolve, reject ->
        whenSettled { ok, value ->
            if (!ok) {
                reject(value)
            } else {
                try {
                    // A promise returned by onFulfilled becomes the value as it is, whereas a
                    // script Promise waits for it and takes its outcome.
                    resolve(onFulfilled(value as T))
                } catch (err: Throwable) {
                    reject(err)
                }
            }
        }
    }

    fun catch(onRejected: (Any?) -> Any?): UTSPromise<Any?> = UTSPromise { resolve, reject ->
        whenSettled { ok, value ->
            if (ok) {
                resolve(value)
            } else {
                try {
                    resolve(onRejected(value))
                } catch (err: Throwable) {
                    reject(err)
                }
            }
        }
    }
}

/** The promise as a Deferred: completed with its value, or failed with its rejection. */
fun <T> UTSPromise<T>.toDeferred(): Deferred<T> {
    val deferred = CompletableDeferred<T>()
    then { deferred.complete(it) }.catch { reason ->
        deferred.completeExceptionally(reason as? Throwable ?: UTSError(reason.toString()))
    }
    return deferred
}
