package uts.sdk.modules.changbiMqtt

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 待发送消息接口
 */
open class PendingMessage (
  @JsonNotNull
  open var id: String,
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
  @JsonNotNull
  open var retryCount: Number,
) : UTSObject()
