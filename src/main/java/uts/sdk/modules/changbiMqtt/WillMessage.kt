package uts.sdk.modules.changbiMqtt

import io.dcloud.uts.UTSObject

/**
 * 遗嘱消息（连接选项 will 的类型）
 */
open class WillMessage() : UTSObject()
