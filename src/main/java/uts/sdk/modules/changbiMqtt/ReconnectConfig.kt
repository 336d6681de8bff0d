package uts.sdk.modules.changbiMqtt

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 重连配置接口
 */
open class ReconnectConfig (
  @JsonNotNull
  open var enabled: Boolean = false,
  @JsonNotNull
  open var reconnectPeriod: Number,
  @JsonNotNull
  open var maxReconnectAttempts: Number,
) : UTSObject()
