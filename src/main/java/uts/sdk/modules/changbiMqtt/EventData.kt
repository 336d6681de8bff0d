package uts.sdk.modules.changbiMqtt

import io.dcloud.uts.UTSObject

/**
 * 事件数据类型
 */
open class EventData(
    var sessionPresent: Boolean? = null,
    var error: Any? = null,
    var topic: String? = null,
    var payload: Any? = null,    // 消息载荷
    var qos: Number? = null,
    var retain: Boolean? = null,
    var attempt: Number? = null,
    var reconnectAttempts: Number? = null
) : UTSObject()
