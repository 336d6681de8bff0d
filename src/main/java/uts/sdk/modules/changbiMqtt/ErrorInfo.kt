package uts.sdk.modules.changbiMqtt

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 错误信息
 */
open class ErrorInfo(
    @JsonNotNull
    var code: Number,
    @JsonNotNull
    var message: String,
    @JsonNotNull
    var type: String,
    @JsonNotNull
    var timestamp: Number,
    var details: Any? = null
) : UTSObject()
