/*
 * Options for a publish; qos and retain stay null until set.
 */
package uts.sdk.modules.changbiMqtt

import io.dcloud.uts.UTSJSONObject

/**
 * 发布选项（兼容类型，继承自UTSJSONObject）
 */
open class PublishOptionsJSONObject : UTSJSONObject() {
    var qos: Number? = null
    var retain: Boolean? = null
}
