package uts.sdk.modules.changbiMqtt

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * MQTT 连接选项（内部存储类型）
 */
open class ConnectionOptions(
    @JsonNotNull
    var url: String,
    @JsonNotNull
    var clientId: String,
    var username: String? = null,
    var password: String? = null,
    var clean: Boolean? = null,
    var connectTimeout: Number? = null,
    var keepalive: Number? = null,
    var reconnect: Boolean? = null,
    var reconnectPeriod: Number? = null,
    var maxReconnectAttempts: Number? = null,
    var ssl: Boolean? = null,
    var certPath: String? = null,
    var allowUntrusted: Boolean? = null,
    var will: WillMessage? = null
) : UTSObject()
