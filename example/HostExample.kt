// The example host. It plays the part of the app runtime (which no registry serves), and no more:
// it hands the module an app context, listens to every event, and calls the module's script-facing
// functions as an app's script would, printing each event and result.
// Arguments: broker URL, topic, message.
package example

import android.app.Application
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import uts.sdk.modules.changbiMqtt.ConnectionOptionsJSONObject
import uts.sdk.modules.changbiMqtt.PublishOptionsJSONObject
import uts.sdk.modules.changbiMqtt.connectByJs
import uts.sdk.modules.changbiMqtt.disconnectByJs
import uts.sdk.modules.changbiMqtt.getConnectionStateByJs
import uts.sdk.modules.changbiMqtt.getMessageQueueStatsByJs
import uts.sdk.modules.changbiMqtt.getSubscriptionsByJs
import uts.sdk.modules.changbiMqtt.onByJs
import uts.sdk.modules.changbiMqtt.publishByJs
import uts.sdk.modules.changbiMqtt.subscribeByJs
import uts.sdk.modules.changbiMqtt.unsubscribeByJs

/**
 * Each argument falls back to a default when missing. runBlocking keeps main alive until every
 * awaited step has finished.
 */
fun main(args: Array<String>) = runBlocking {
    val url = args.getOrElse(0) { "tcp://localhost:1883" }
    val topic = args.getOrElse(1) { "changbi/example" }
    val message = args.getOrElse(2) { "hello from the example host" }

    UTSAndroid.appContext = Application()
    val received = CompletableDeferred<Unit>()
    // Listeners are registered before connecting, so the first connect event is printed too.
    for (event in listOf("connect", "close", "offline", "reconnect", "message", "error")) {
        onByJs(event, UTSCallback { params ->
            println("event $event: ${params[0]}")
            // Only the first message completes the deferred; later completes do nothing.
            if (event == "message") received.complete(Unit)
        })
    }

    val options = ConnectionOptionsJSONObject()
    options.url = url
    // The clock makes the id unique, so two running hosts do not take over each other's session on
    // the broker.
    options.clientId = "example-host-" + System.currentTimeMillis()
    connectByJs(options).await()
    println("connectByJs: done; state ${getConnectionStateByJs()}")
    // Subscribing comes first, so the broker routes the host's own publish back to it.
    subscribeByJs(topic, 1).await()
    println("subscribeByJs($topic): done")
    val publishOptions = PublishOptionsJSONObject()
    publishOptions.qos = 1
    publishByJs(topic, message, publishOptions).await()
    println("publishByJs($topic, $message): done")
    // If no message arrives within 5000 ms, this throws and main ends before unsubscribing or
    // disconnecting.
    withTimeout(5000) { received.await() }
    println("getConnectionStateByJs: ${getConnectionStateByJs()}")
    println("getSubscriptionsByJs: ${getSubscriptionsByJs()}")
    println("getMessageQueueStatsByJs: ${getMessageQueueStatsByJs()}")
    unsubscribeByJs(topic).await()
    println("unsubscribeByJs($topic): done")
    disconnectByJs().await()
    println("disconnectByJs: done; state ${getConnectionStateByJs()}")
}
