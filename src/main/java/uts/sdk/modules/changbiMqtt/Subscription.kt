package uts.sdk.modules.changbiMqtt

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 订阅信息接口
 */
open class Subscription (
  @JsonNotNull
  open var topic: String,
  @JsonNotNull
  open var qos: Number,
  @JsonNotNull
  open var subscribedAt: Number,
) : UTSObject()
