package uts.sdk.modules.changbiMqtt

import io.dcloud.uts.UTSEnumString

/**
 * MQTT 连接状态类型
 */
enum class ConnectionStatus__1 (
    override val value: String
) : UTSEnumString {
    /** 已断开连接 */
    DISCONNECTED("disconnected"),
    
    /** 正在连接 */
    CONNECTING("connecting"),
    
    /** 已连接 */
    CONNECTED("connected"),
    
    /** 正在重连 */
    RECONNECTING("reconnecting"),
    
    /** 正在断开连接 */
    DISCONNECTING("disconnecting");
}
