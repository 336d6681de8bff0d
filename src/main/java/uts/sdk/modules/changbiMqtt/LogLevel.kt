package uts.sdk.modules.changbiMqtt

import io.dcloud.uts.UTSEnumInt

/**
 * 日志级别
 */
enum class LogLevel__1 (
    override val value: Int
) : UTSEnumInt {
    /** 调试 */
    DEBUG(0),
    
    /** 信息 */
    INFO(1),
    
    /** 警告 */
    WARN(2),
    
    /** 错误 */
    ERROR(3),
    
    /** 无日志 */
    NONE(4);
}
