/*
 * Drives the module's script-facing functions under Robolectric against a real broker, with the
 * broker and TLS settings read from system properties. Before each test, the app context is handed
 * in and a listener for every event appends the event name and its data to events. The helpers
 * then read that list by name or topic. After each test, the module is disconnected, the listeners
 * are taken off, the queues are cleared and the log level is restored, so no test sees another's
 * state. The checks cover event order, state fields, subscriptions, queue stats, printed log
 * lines, wills, TLS trust and reconnecting.
 */
package uts.sdk.modules.changbiMqtt

import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import kotlinx.coroutines.runBlocking
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.ServerSocket
import java.util.Collections
import java.util.UUID

/** The module's jobs as the host calls them, against the broker at the mqtt.url setting. */
@RunWith(RobolectricTestRunner::class)
class ModuleJobsTest {
    private val url = System.getProperty("mqtt.url", "tcp://localhost:1883")
    private val tlsUrl = System.getProperty("mqtt.tls.url", "ssl://localhost:8883")
    private val tlsCertificate = System.getProperty("mqtt.tls.cert", "/tmp/changbi-mqtt-tls/cert.pem")
    /**
     * JUnit builds a new instance for each test, so every test gets its own id, topic and client
     * id.
     */
    private val id = UUID.randomUUID().toString().take(8)
    private val topic = "test/$id"
    /**
     * The list is synchronized because listeners add from Paho's threads while the test thread
     * reads it.
     */
    private val events = Collections.synchronizedList(ArrayList<Pair<String, EventData>>())

    @Before
    fun handInContextAndListen() {
        UTSAndroid.appContext = RuntimeEnvironment.getApplication()
        for (event in EVENTS) {
            onByJs(event, UTSCallback { params -> events.add(event to params[0] as EventData) })
        }
    }

    @After
    fun leaveDisconnected() {
        // This also runs after tests that never connected or already disconnected.
        runBlocking { disconnectByJs().await() }
        for (event in EVENTS) {
            offByJs(event, null)
        }
        clearMessageQueuesByJs()
        // The log level is module-wide, and one test changes it.
        setLogLevelByJs(LogLevel__1.INFO)
    }

    private fun options(url: String = this.url): ConnectionOptionsJSONObject {
        val options = ConnectionOptionsJSONObject()
        options.url = url
        // The client id is fixed per test so that takeOverSession can reuse it.
        options.clientId = "test-$id"
        return options
    }

    private fun connect(options: ConnectionOptionsJSONObject = options()) = runBlocking { connectByJs(options).await() }

    /**
     * topic is either a string or a UTS array of strings.
     */
    private fun subscribe(topic: Any, qos: Number = 0) = runBlocking { subscribeByJs(topic, qos).await() }

    private fun publish(topic: String, message: Any, qos: Number = 0, retain: Boolean = false) = runBlocking {
        val options = PublishOptionsJSONObject()
        options.qos = qos
        options.retain = retain
        publishByJs(topic, message, options).await()
    }

    /**
     * Iterating a synchronized list needs the lock held, so the matches are copied under it.
     */
    private fun named(event: String) = synchronized(events) { events.filter { it.first == event }.map { it.second } }

    private fun messages(topic: String) = named("message").filter { it.topic == topic }

    private fun state() = getConnectionStateByJs() as UTSJSONObject

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /**
     * Binding port 0 gets a free port, which is closed again right away, so a connect to it is
     * refused.
     */
    private fun closedPort(): Int = ServerSocket(0).use { it.localPort }

    /**
     * The module's log lines go to System.out, which is swapped for the block and restored even if
     * the block throws.
     */
    private fun captureOutput(block: () -> Unit): String {
        val original = System.out
        val captured = ByteArrayOutputStream()
        System.setOut(PrintStream(captured, true))
        try {
            block()
        } finally {
            System.setOut(original)
        }
        return captured.toString()
    }

    @Test
    fun connectEmitsConnectAndIsConnected() {
        connect()
        assertEquals(1, named("connect").size)
        assertEquals("connected", state()["status"])
        assertTrue(isConnectedByJs())
    }

    @Test
    fun connectToClosedPortRejectsWithCloseOfflineAndError() {
        val failure = runCatching { connect(options("tcp://localhost:${closedPort()}")) }
        assertTrue(failure.isFailure)
        // A refused connect gives exactly these three events in this order, with no connect event.
        assertEquals(listOf("close", "offline", "error"), events.map { it.first })
        assertNotNull(named("error")[0].error)
        assertEquals("disconnected", state()["status"])
        // The message that rejected the connect is the one recorded as lastError.
        assertEquals(failure.exceptionOrNull()!!.message, state()["lastError"])
        assertFalse(isConnectedByJs())
    }

    @Test
    fun connectHandsTheWillAndTheSslFlagToTheConnection() {
        val wills = Collections.synchronizedList(ArrayList<String>())
        val listener = MqttClient(url, "will-$id", MemoryPersistence())
        listener.connect()
        listener.subscribe("$topic/will") { _, message -> wills.add(String(message.payload)) }
        val options = options()
        // Reconnect is off so that the module does not come back after the takeover.
        options.reconnect = false
        options.will = WillMessage(topic = "$topic/will", payload = "gone", qos = 1)
        connect(options)
        // The takeover drops the module's connection without a clean disconnect, which makes the
        // broker publish the will.
        takeOverSession()
        waitFor("will") { wills.isNotEmpty() }
        assertEquals(listOf("gone"), wills)
        listener.disconnect()
        listener.close()
        // TLS on the plain listener fails its handshake
        options.ssl = true
        assertTrue(runCatching { connect(options) }.isFailure)
    }

    /** Against a TLS listener whose self-signed certificate is at the mqtt.tls.cert setting. */
    @Test
    fun tlsTrustsTheGivenCertificateOrAnyWhenUntrustedIsAllowed() {
        val options = options(tlsUrl)
        // Without certPath, system trust rejects the self-signed certificate.
        assertTrue(runCatching { connect(options) }.isFailure)
        options.certPath = tlsCertificate
        connect(options)
        assertTrue(isConnectedByJs())
        runBlocking { disconnectByJs().await() }
        options.certPath = null
        // allowUntrusted accepts the certificate with no certPath at all.
        options.allowUntrusted = true
        connect(options)
        assertTrue(isConnectedByJs())
    }

    @Test
    fun disconnectClosesOnceAndClearsSubscriptionsAndTimes() {
        connect()
        subscribe(topic)
        runBlocking { disconnectByJs().await() }
        assertEquals(1, named("close").size)
        // A disconnect the caller asked for gives a close event but no offline event.
        assertEquals(0, named("offline").size)
        assertFalse(isConnectedByJs())
        assertEquals(0, getSubscriptionCountByJs())
        assertNull(state()["connectedAt"])
        assertNull(state()["lastError"])
    }

    @Test
    fun subscribeOneTopicAndArraySkippingRepeats() {
        connect()
        subscribe(topic)
        val output = captureOutput { subscribe(_uA("$topic/a", topic, "$topic/b"), 1) }
        // The repeated topic is skipped with a log line and keeps its first QoS of 0, though the
        // array asked for 1.
        assertTrue(output.contains("[MQTT] Already subscribed to $topic"))
        assertEquals(3, getSubscriptionCountByJs())
        assertEquals(0, (getSubscriptionsByJs().first { (it as Subscription).topic == topic } as Subscription).qos)
        publish("$topic/b", "to b")
        waitFor("message on b") { messages("$topic/b").isNotEmpty() }
    }

    @Test
    fun arrivingMessageIsEmittedAndRecorded() {
        connect()
        subscribe(topic, 1)
        publish(topic, "hello", qos = 1)
        waitFor("message") { messages(topic).isNotEmpty() }
        val message = messages(topic)[0]
        assertEquals("hello", message.payload)
        assertEquals(1, message.qos)
        assertEquals(false, message.retain)
        assertEquals(1, getMessageQueueStatsByJs()["receivedCount"])
    }

    @Test
    fun unsubscribeOneAndArraySkippingUnknown() {
        connect()
        // c twice in one call: both reach the broker before either is recorded
        subscribe(_uA("$topic/a", "$topic/b", "$topic/c", "$topic/c"))
        runBlocking { unsubscribeByJs("$topic/a").await() }
        runBlocking { unsubscribeByJs(_uA("$topic/b", "$topic/unknown")).await() }
        // c is recorded once, though it was listed twice.
        assertEquals(listOf("$topic/c"), getSubscriptionsByJs().map { (it as Subscription).topic })
        // Messages on one connection arrive in order: c arriving after a and b shows those did not come.
        publish("$topic/a", "a")
        publish("$topic/b", "b")
        publish("$topic/c", "c")
        waitFor("message on c") { messages("$topic/c").isNotEmpty() }
        assertEquals(listOf("$topic/c"), named("message").map { it.topic })
    }

    @Test
    fun publishStringArrayBufferAndRetainRejectingOtherValues() {
        connect()
        subscribe(topic)
        publish(topic, "text")
        // An ArrayBuffer payload arrives as its UTF-8 text.
        publish(topic, ArrayBuffer("bytes".toByteArray()))
        waitFor("both messages") { messages(topic).size == 2 }
        assertEquals(listOf("text", "bytes"), messages(topic).map { it.payload })
        // A number is neither a string nor an ArrayBuffer, so the publish is rejected.
        assertTrue(runCatching { publish(topic, 42) }.isFailure)

        publish("$topic/retained", "kept", qos = 1, retain = true)
        // The subscription comes after the publish, so the message arrives only because the broker
        // kept it, and it comes flagged as retained.
        subscribe("$topic/retained")
        waitFor("retained message") { messages("$topic/retained").isNotEmpty() }
        assertEquals(true, messages("$topic/retained")[0].retain)
        // By MQTT's rule, an empty retained payload clears the retained message at the broker.
        publish("$topic/retained", "", qos = 1, retain = true)
    }

    @Test
    fun offStopsDelivery() {
        val seen = Collections.synchronizedList(ArrayList<Any?>())
        val callback = UTSCallback { params -> seen.add((params[0] as EventData).payload) }
        // a listener that takes itself off during the event leaves the later ones called
        lateinit var once: UTSCallback
        // lateinit lets the callback refer to itself.
        once = UTSCallback { offByJs("message", once) }
        onByJs("message", once)
        onByJs("message", callback)
        connect()
        subscribe(topic)
        publish(topic, "first")
        waitFor("first message") { seen.size == 1 }
        offByJs("message", callback)
        publish(topic, "second")
        // The module's own listener still records both messages, which shows the second one
        // arrived while callback was off.
        waitFor("second message") { messages(topic).size == 2 }
        assertEquals(listOf("first"), seen)
    }

    @Test
    fun connectionStateAfterFailedThenGoodConnect() {
        // The failed attempt leaves a lastError that the good connect must clear.
        runCatching { connect(options("tcp://localhost:${closedPort()}")) }
        val before = System.currentTimeMillis()
        connect()
        val state = state()
        assertEquals("connected", state["status"])
        assertNull(state["lastError"])
        // connectedAt is in epoch milliseconds and is not earlier than the connect call.
        assertTrue((state["connectedAt"] as Number).toLong() >= before)
        assertEquals(0, state["reconnectAttempts"])
        assertEquals(false, state["sessionPresent"])
    }

    @Test
    fun logLevelFiltersModuleLines() {
        setLogLevelByJs(LogLevel__1.NONE)
        // NONE silences every line, including those from connecting.
        assertFalse(captureOutput { connect() }.contains("[MQTT]"))
        setLogLevelByJs(LogLevel__1.DEBUG)
        val output = captureOutput { publish(topic, "x", qos = 1) }
        assertTrue(output.contains("[MQTT] Published to $topic"))
    }

    @Test
    fun subscriptionQueries() {
        connect()
        subscribe(_uA("$topic/a", "$topic/b"), 1)
        val subscriptions = getSubscriptionsByJs().map { it as Subscription }
        assertEquals(listOf("$topic/a", "$topic/b"), subscriptions.map { it.topic })
        assertEquals(listOf<Number>(1, 1), subscriptions.map { it.qos })
        assertEquals(2, getSubscriptionCountByJs())
        assertTrue(hasSubscriptionByJs("$topic/b"))
        assertFalse(hasSubscriptionByJs("$topic/c"))
    }

    @Test
    fun queueStatsCountPendingAndReceivedUntilCleared() {
        connect()
        subscribe(topic)
        publish(topic, "confirmed", qos = 1)
        waitFor("message") { messages(topic).isNotEmpty() }
        runBlocking { disconnectByJs().await() }
        // The publish after disconnecting is rejected but stays queued as pending; the confirmed
        // QoS 1 publish is no longer pending.
        assertTrue(runCatching { publish(topic, "unsent") }.isFailure)
        val stats = getMessageQueueStatsByJs()
        assertEquals(1, stats["pendingCount"])
        assertEquals(1, stats["receivedCount"])
        // 1000 is the queue limit when none has been set.
        assertEquals(1000, stats["maxQueueSize"])
        clearMessageQueuesByJs()
        assertEquals(0, getMessageQueueStatsByJs()["pendingCount"])
        assertEquals(0, getMessageQueueStatsByJs()["receivedCount"])
    }

    /** Connecting a second client with the module's client id makes the broker drop the module. */
    private fun takeOverSession() {
        // By MQTT's rule, a second connection with the same client id makes the broker drop the
        // first one.
        val intruder = MqttClient(url, "test-$id", MemoryPersistence())
        intruder.connect()
        intruder.disconnect()
        intruder.close()
    }

    @Test
    fun reconnectsAfterLossAndRestoresSubscriptions() {
        val options = options()
        // A 200 ms period keeps the test short.
        options.reconnectPeriod = 200
        connect(options)
        subscribe(topic)
        takeOverSession()
        // The second connect event comes from the reconnect.
        waitFor("reconnect") { named("connect").size == 2 }
        assertEquals(listOf<Number?>(1), named("reconnect").map { it.reconnectAttempts })
        val end = System.currentTimeMillis() + 5000
        // Restored subscriptions can lag behind the connect event, so the test publishes
        // repeatedly and ignores failures until the message arrives.
        while (messages(topic).isEmpty() && System.currentTimeMillis() < end) {
            runCatching { publish(topic, "after") }
            Thread.sleep(100)
        }
        assertEquals("after", messages(topic).firstOrNull()?.payload)
        assertEquals(1, getSubscriptionCountByJs())
        assertEquals(0, state()["reconnectAttempts"])
    }

    @Test
    fun noReconnectWhenReconnectIsFalse() {
        val options = options()
        options.reconnect = false
        options.reconnectPeriod = 200
        connect(options)
        takeOverSession()
        waitFor("connection lost") { !isConnectedByJs() }
        // 400 ms is two reconnect periods.
        Thread.sleep(400)
        assertEquals(0, named("reconnect").size)
        assertEquals(1, named("connect").size)
    }

    companion object {
        val EVENTS = listOf("connect", "close", "offline", "reconnect", "message", "error")
    }
}
