/*
 * Keeps one MQTT connection, built on Paho's MqttAsyncClient, and turns each of its outcomes into
 * callbacks. connect releases any earlier client and builds a new one from the options. It
 * installs a Paho callback that passes lost connections and arriving messages on to the listeners
 * stored by the set methods. Those listener fields are read only when an event fires, so setting
 * them before connect means no event is missed. subscribe, unsubscribe, publish and disconnect all
 * go through run, which reports Paho's listener result, or anything thrown while starting the
 * call, as exactly one onSuccess or onError.
 */
package uni.changbi.mqtt

import android.content.Context
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import java.io.FileInputStream
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * The module's native side: one MQTT connection over Paho's MqttAsyncClient. Every outcome comes
 * back through a callback, never a throw.
 */
class MqttHelper(context: Context) {
    /**
     * Replaced on every connect and set to null by disconnect; it is null before the first
     * connect, which makes the other calls report Paho's "not connected" error.
     */
    private var client: MqttAsyncClient? = null
    /**
     * Receives the broker's session-present flag and a null error after each successful connect;
     * it is never called on failure.
     */
    private var connectCallback: ((Boolean, String?) -> Unit)? = null
    /**
     * Receives the topic, the payload decoded as UTF-8 text, the QoS and the retained flag.
     */
    private var messageCallback: ((String, String, Number, Boolean) -> Unit)? = null
    /**
     * Called only by disconnect, after the client has been released.
     */
    private var closeCallback: (() -> Unit)? = null
    /**
     * Fired by Paho's connectionLost. A client released by connect or disconnect cannot fire it,
     * because release clears that client's callback first.
     */
    private var connectionLostCallback: (() -> Unit)? = null

    fun setConnectCallback(callback: (Boolean, String?) -> Unit) {
        connectCallback = callback
    }

    fun setMessageCallback(callback: (String, String, Number, Boolean) -> Unit) {
        messageCallback = callback
    }

    fun setCloseCallback(callback: () -> Unit) {
        closeCallback = callback
    }

    fun setConnectionLostCallback(callback: () -> Unit) {
        connectionLostCallback = callback
    }

    /**
     * Connects a new client, with [connectTimeout] in milliseconds and [keepalive] in seconds. A
     * null [clientId] gets a generated one. Paho's own automatic reconnect stays off: a lost
     * connection is reported to the connection-lost callback, and the module reconnects.
     * [ssl] turns a tcp:// or ws:// address into TLS; a TLS connection trusts the certificate at
     * [certPath], or any certificate and host with [allowUntrusted], else the system's. A non-null
     * [willTopic] gives the broker a will to publish if the connection is lost.
     */
    fun connect(
        url: String, clientId: String?, username: String?, password: String?, clean: Boolean,
        connectTimeout: Int, keepalive: Int, ssl: Boolean, certPath: String?, allowUntrusted: Boolean,
        willTopic: String?, willPayload: String?, willQos: Int, willRetain: Boolean,
        onSuccess: () -> Unit, onError: (String) -> Unit
    ) {
        // The old client is released before the new one exists, so its late events cannot reach
        // listeners meant for the new connection.
        client?.let { release(it) }
        try {
            val serverUri = if (ssl) url.replaceFirst(Regex("^tcp://"), "ssl://").replaceFirst(Regex("^ws://"), "wss://") else url
            // MemoryPersistence keeps in-flight QoS state in memory only, so it does not outlive
            // the process.
            val client = MqttAsyncClient(serverUri, clientId ?: MqttAsyncClient.generateClientId(), MemoryPersistence())
            // The client is stored before connecting, so a disconnect during a pending connect
            // still finds and releases it.
            this.client = client
            val options = MqttConnectOptions()
            options.isCleanSession = clean
            // Paho counts whole seconds
            options.connectionTimeout = (connectTimeout + 999) / 1000
            options.keepAliveInterval = keepalive
            options.isAutomaticReconnect = false
            options.userName = username
            if (password != null) {
                options.password = password.toCharArray()
            }
            if (willTopic != null) {
                // A null payload gives an empty will message.
                options.setWill(willTopic, (willPayload ?: "").toByteArray(Charsets.UTF_8), willQos, willRetain)
            }
            if (serverUri.startsWith("ssl://") || serverUri.startsWith("wss://")) {
                // A null result leaves Paho's default socket factory, which uses system trust. A
                // missing or unreadable certificate file throws here and is reported through the
                // catch below.
                trustManagers(certPath, allowUntrusted)?.let { managers ->
                    val context = SSLContext.getInstance("TLS")
                    context.init(null, managers, null)
                    options.socketFactory = context.socketFactory
                }
                options.isHttpsHostnameVerificationEnabled = !allowUntrusted
            }
            client.setCallback(object : MqttCallback {
                override fun connectionLost(cause: Throwable?) {
                    connectionLostCallback?.invoke()
                }

                override fun messageArrived(topic: String, message: MqttMessage) {
                    // Bytes that are not valid UTF-8 are decoded to replacement characters.
                    messageCallback?.invoke(topic, String(message.payload, Charsets.UTF_8), message.qos, message.isRetained)
                }

                // Publish completion is reported through the listener passed to publish, not here.
                override fun deliveryComplete(token: IMqttDeliveryToken?) {}
            })
            client.connect(options, null, object : IMqttActionListener {
                override fun onSuccess(token: IMqttToken) {
                    // connectCallback runs before the caller's onSuccess, so listeners see the
                    // connect before the caller's completion runs.
                    connectCallback?.invoke(token.sessionPresent, null)
                    onSuccess()
                }

                override fun onFailure(token: IMqttToken?, exception: Throwable?) {
                    // The exception may be null, and then the message is "Unknown error".
                    onError(errorMessage(exception))
                }
            })
        } catch (err: Exception) {
            // This catches errors thrown synchronously, such as a malformed server URI rejected by
            // the client constructor.
            onError(errorMessage(err))
        }
    }

    /** Disconnects and closes the client; when it is not connected, only closes it. */
    fun disconnect(onSuccess: () -> Unit, onError: (String) -> Unit) {
        val client = this.client
        // Runs either at once or after the broker disconnect succeeds. In both paths it calls
        // closeCallback and then onSuccess.
        val closed = fun() {
            client?.let { release(it) }
            this.client = null
            closeCallback?.invoke()
            onSuccess()
        }
        // A client that was never connected, was lost, or is still connecting is released without
        // a broker round trip. Repeated disconnects therefore each succeed and each call
        // closeCallback.
        if (client == null || !client.isConnected) {
            closed()
            return
        }
        // On failure, the client stays in the field and closeCallback is not called.
        run(closed, onError) { client.disconnect(null, it) }
    }

    fun isConnected(): Boolean = client?.isConnected ?: false

    fun subscribe(topic: String, qos: Int, onSuccess: () -> Unit, onError: (String) -> Unit) {
        // connected() throws inside run's action, so a missing client becomes onError rather than
        // an exception for the caller.
        run(onSuccess, onError) { connected().subscribe(topic, qos, null, it) }
    }

    fun unsubscribe(topic: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        run(onSuccess, onError) { connected().unsubscribe(topic, null, it) }
    }

    fun publish(topic: String, payload: String, qos: Int, retain: Boolean, onSuccess: () -> Unit, onError: (String) -> Unit) {
        run(onSuccess, onError) { connected().publish(topic, payload.toByteArray(Charsets.UTF_8), qos, retain, null, it) }
    }

    /** The client, or Paho's "not connected" error when there is none yet. */
    private fun connected(): MqttAsyncClient =
        client ?: throw MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED.toInt())

    /** Starts [action] with a listener that reports its outcome; a throw is reported as an error. */
    private fun run(onSuccess: () -> Unit, onError: (String) -> Unit, action: (IMqttActionListener) -> Unit) {
        try {
            action(object : IMqttActionListener {
                // The token may be null and is ignored.
                override fun onSuccess(token: IMqttToken?) = onSuccess()

                override fun onFailure(token: IMqttToken?, exception: Throwable?) = onError(errorMessage(exception))
            })
        } catch (err: Exception) {
            onError(errorMessage(err))
        }
    }

    /** Stops [client] for good, with no more callbacks from it. */
    private fun release(client: MqttAsyncClient) {
        // The callback is cleared first, so the forced disconnect below cannot fire the
        // connection-lost callback.
        client.setCallback(null)
        try {
            if (client.isConnected) {
                // The two zero timeouts mean Paho waits neither for in-flight work nor for the
                // disconnect packet.
                client.disconnectForcibly(0, 0)
            }
            client.close()
        } catch (err: MqttException) {
            // a connect still in progress cannot be closed; it ends on its own timeout
        }
    }

    /** Any certificate with [allowUntrusted], else only the one at [certPath]; null leaves the system's. */
    private fun trustManagers(certPath: String?, allowUntrusted: Boolean): Array<TrustManager>? {
        // Both checks accept everything and no issuers are listed. With allowUntrusted, certPath
        // is ignored.
        if (allowUntrusted) {
            return arrayOf(object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}

                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}

                override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
            })
        }
        if (certPath == null) {
            return null
        }
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        // Loading null gives an empty store, so only the given certificate is trusted and the
        // system CAs are not.
        keyStore.load(null)
        // generateCertificate reads one certificate, in PEM or DER form, from the file; use closes
        // the stream afterwards.
        keyStore.setCertificateEntry("ca", FileInputStream(certPath).use { CertificateFactory.getInstance("X.509").generateCertificate(it) })
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(keyStore)
        return factory.trustManagers
    }

    /**
     * Uses the message first, then toString (which is the class name when the message is null),
     * then a fixed text when there is no throwable.
     */
    private fun errorMessage(err: Throwable?): String = err?.message ?: err?.toString() ?: "Unknown error"
}
