/*
 * Schedules automatic reconnects after a lost connection, using a timer and a bounded attempt
 * counter. The client reports a loss through handleConnectionLost, which arms a timer that runs
 * the registered reconnect callback after reconnectPeriod milliseconds. The client then reports
 * the outcome through onReconnectSuccess, which resets the counter, or onReconnectFailure, which
 * schedules the next attempt. isReconnecting stays true only while a timer is pending, which keeps
 * a second timer from being scheduled. Once the attempt limit is reached, the max-attempts
 * callback runs instead, and saved options are kept until reset.
 */
package uts.sdk.modules.changbiMqtt

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc
import io.dcloud.uts.setTimeout
import io.dcloud.uts.toString

/**
 * 连接管理器
 * 处理自动重连、连接状态监控等功能
 */
open class ConnectionManager {
    /**
     * 重连配置
     */
    private var reconnectConfig: ReconnectConfig = ReconnectConfig(
        enabled = true,
        reconnectPeriod = 5000,
        maxReconnectAttempts = 10
    )
    
    /**
     * 重连计时器
     */
    private var reconnectTimer: Number? = null
    
    /**
     * 重连尝试次数
     */
    private var reconnectAttempts: Number = 0
    
    /**
     * 是否正在重连
     */
    private var isReconnecting: Boolean = false
    
    /**
     * 保存的连接选项
     */
    private var lastConnectionOptions: ConnectionOptions? = null
    
    /**
     * 重连回调
     */
    private var reconnectCallback: (() -> Unit)? = null
    
    /**
     * 设置重连配置
     */
    fun setReconnectConfig(config: ReconnectConfig) {
        // enabled is always copied, but period and limit are copied only when non-null, so a
        // partial config keeps the current values.
        this.reconnectConfig.enabled = config.enabled
        if (config.reconnectPeriod != null) {
            this.reconnectConfig.reconnectPeriod = config.reconnectPeriod
        }
        if (config.maxReconnectAttempts != null) {
            this.reconnectConfig.maxReconnectAttempts = config.maxReconnectAttempts
        }
    }
    
    /**
     * 获取重连配置
     */
    fun getReconnectConfig(): ReconnectConfig {
        // 通过 JSON 序列化返回配置的副本
        return UTSJSONObject.assign<ReconnectConfig>(_uO(), this.reconnectConfig) as ReconnectConfig
    }
    
    /**
     * 设置重连回调
     */
    fun setReconnectCallback(callback: () -> Unit) {
        this.reconnectCallback = callback
    }
    
    /**
     * 最大重连次数达到时的回调
     */
    private var maxAttemptsCallback: (() -> Unit)? = null
    
    fun setMaxAttemptsCallback(callback: () -> Unit) {
        this.maxAttemptsCallback = callback
    }
    
    /**
     * 保存连接选项（用于重连）
     */
    fun saveConnectionOptions(options: ConnectionOptions) {
        this.lastConnectionOptions = options
    }
    
    /**
     * 获取保存的连接选项
     */
    fun getConnectionOptions(): ConnectionOptions? {
        return this.lastConnectionOptions
    }
    
    /**
     * 处理连接断开
     */
    fun handleConnectionLost() {
        // Returning while a timer is pending means repeated loss events within one period neither
        // stack timers nor use up attempts.
        if (!this.reconnectConfig.enabled || this.isReconnecting) {
            return
        }
        
        // With a limit of 10, losses at counts 0 to 9 schedule a retry, and the counter is raised
        // before logging, so the first message says attempt 1. The next loss, at count 10, takes
        // the else branch.
        if (this.reconnectAttempts < this.reconnectConfig.maxReconnectAttempts) {
            this.isReconnecting = true
            this.reconnectAttempts++
            
            console.log("[ConnectionManager] Scheduling reconnect attempt ${this.reconnectAttempts.toString(10)} in ${this.reconnectConfig.reconnectPeriod.toString(10)}ms")
            
            // The handle is kept so that cancelReconnect can stop a retry that has not fired yet.
            this.reconnectTimer = setTimeout(fun() {
                this.reconnect()
            }, this.reconnectConfig.reconnectPeriod)
        } else {
            console.log("[ConnectionManager] Max reconnect attempts reached")
            if (this.maxAttemptsCallback != null) {
                // The counter is not reset here, so later losses keep landing in this branch until
                // reset or onReconnectSuccess.
                this.maxAttemptsCallback!!()
            }
        }
    }
    
    /**
     * 执行重连
     */
    private fun reconnect() {
        // Without a registered callback, the timer only clears the flag, yet the attempt still
        // counts against the limit.
        if (this.reconnectCallback != null) {
            console.log("[ConnectionManager] Attempting to reconnect...")
            // 调用重连回调，让客户端重新连接
            this.reconnectCallback!!()
        }
        
        // 重置重连状态
        this.isReconnecting = false
    }
    
    /**
     * 重连成功回调
     */
    fun onReconnectSuccess() {
        console.log("[ConnectionManager] Reconnect successful")
        // Zeroing the counter gives the next loss the full attempt budget again.
        this.reconnectAttempts = 0
        this.isReconnecting = false
        this.cancelReconnect()
    }
    
    /**
     * 重连失败回调
     */
    fun onReconnectFailure() {
        console.log("[ConnectionManager] Reconnect failed")
        this.isReconnecting = false
        // The flag must be cleared first, because handleConnectionLost returns at once while it is
        // set.
        this.handleConnectionLost()
    }
    
    /**
     * 取消重连
     */
    fun cancelReconnect() {
        if (this.reconnectTimer != null) {
            clearTimeout(this.reconnectTimer!!)
            // Nulling the handle makes a later cancel a no-op.
            this.reconnectTimer = null
        }
        this.isReconnecting = false
    }
    
    /**
     * 重置连接管理器
     */
    fun reset() {
        this.cancelReconnect()
        this.reconnectAttempts = 0
        this.isReconnecting = false
        // Unlike cancelReconnect, this also forgets the saved connection options.
        this.lastConnectionOptions = null
    }
    
    /**
     * 获取当前重连尝试次数
     */
    fun getReconnectAttempts(): Number {
        return this.reconnectAttempts
    }
    
    /**
     * 是否正在重连
     */
    fun isReconnectingNow(): Boolean {
        return this.isReconnecting
    }
    
    /**
     * 启用重连
     */
    fun enableReconnect() {
        this.reconnectConfig.enabled = true
    }
    
    /**
     * 禁用重连
     */
    fun disableReconnect() {
        this.reconnectConfig.enabled = false
        // Cancelling here stops a pending timer from firing after reconnect is turned off.
        // Enabling again does not reschedule it.
        this.cancelReconnect()
    }
}
