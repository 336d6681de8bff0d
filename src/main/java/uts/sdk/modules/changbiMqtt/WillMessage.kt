package uts.sdk.modules.changbiMqtt

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 遗嘱消息（连接选项 will 的类型）
 */
open class WillMessage (
  @JsonNotNull
  open var topic: String,
  @JsonNotNull
  open var payload: String,
  open var qos: Number? = null,
  open var retain: Boolean? = null,
) : UTSObject()
