/*
 * Holds the same connection fields as ConnectionOptions on a UTSJSONObject. url and clientId are
 * lateinit and throw if read before being assigned, and every other field starts as null.
 */
package uts.sdk.modules.changbiMqtt

import io.dcloud.uts.UTSJSONObject

/**
 * 连接选项（兼容类型，继承自UTSJSONObject）
 */
open class ConnectionOptionsJSONObject : UTSJSONObject() {
    lateinit var url: String
    
    lateinit var clientId: String
    
    var username: String? = null
    var password: String? = null
    var clean: Boolean? = null
    var connectTimeout: Number? = null
    var keepalive: Number? = null
    var reconnect: Boolean? = null
    var reconnectPeriod: Number? = null
    var maxReconnectAttempts: Number? = null
    var ssl: Boolean? = null
    var certPath: String? = null
    var allowUntrusted: Boolean? = null
    var will: WillMessage? = null
}
