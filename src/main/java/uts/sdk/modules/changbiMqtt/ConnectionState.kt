package uts.sdk.modules.changbiMqtt

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 连接状态信息
 */
open class ConnectionState(
    @JsonNotNull
    var status: ConnectionStatus__1,
    var connectedAt: Number? = null,
    var lastError: String? = null,
    @JsonNotNull
    var reconnectAttempts: Number,
    @JsonNotNull
    var sessionPresent: Boolean = false
) : UTSObject()
