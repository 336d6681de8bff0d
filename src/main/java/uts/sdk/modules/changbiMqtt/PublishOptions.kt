package uts.sdk.modules.changbiMqtt

import io.dcloud.uts.UTSObject

/**
 * 发布选项接口
 */
open class PublishOptions (
  open var qos: Number? = null,
  open var retain: Boolean? = null,
) : UTSObject()
