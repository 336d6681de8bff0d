package uts.sdk.modules.changbiMqtt

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 接收到的消息接口
 */
open class ReceivedMessage (
  @JsonNotNull
  open var topic: String,
  @JsonNotNull
  open var payload: Any,
  @JsonNotNull
  open var qos: Number,
  @JsonNotNull
  open var retain: Boolean = false,
  @JsonNotNull
  open var timestamp: Number,
) : UTSObject()
