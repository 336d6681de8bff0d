/*
 * Holds one mutable MQTT connection record and moves it between disconnected, connecting,
 * connected, reconnecting and disconnecting through setters that send partial updates to
 * updateState. Every update, and reset, ends by passing a fresh copy of the record to the single
 * registered callback, even when no value changed. Fields left out of an update keep their value,
 * so setError, for example, changes only lastError and leaves status as it was.
 */
package uts.sdk.modules.changbiMqtt

import io.dcloud.uts.Date
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.plus

/**
 * 状态管理器
 * 负责管理MQTT连接状态
 */
open class StateManager {
  private var state: ConnectionState = ConnectionState(status = ConnectionStatus__1.DISCONNECTED, connectedAt = null, lastError = null, reconnectAttempts = 0, sessionPresent = false)
  /**
   * Only one listener is kept: setting a new one replaces the previous one, and with none set,
   * changes are applied without notice.
   */
  private var stateChangeCallback: ((ConnectionState) -> Unit)? = null

  /**
   * 设置状态变更回调
   */
  fun setStateChangeCallback(callback: (ConnectionState) -> Unit) {
    this.stateChangeCallback = callback
  }

  /**
   * 获取当前状态
   */
  fun getConnectionState(): ConnectionState {
    // Copies the fields into a new object so callers and the callback cannot alter the internal
    // record.
    return UTSJSONObject.assign<ConnectionState>(
      UTSJSONObject(),
      this.state
    ) as ConnectionState
  }

  /**
   * 检查是否已连接
   */
  fun isConnected(): Boolean {
    return this.state.status == ConnectionStatus__1.CONNECTED
  }

  /**
   * 检查是否正在连接
   */
  fun isConnecting(): Boolean {
    return this.state.status == ConnectionStatus__1.CONNECTING || this.state.status == ConnectionStatus__1.RECONNECTING
  }

  /**
   * 检查是否正在断开连接
   */
  fun isDisconnecting(): Boolean {
    return this.state.status == ConnectionStatus__1.DISCONNECTING
  }

  /**
   * 设置状态为连接中
   */
  fun setConnecting() {
    this.updateState(_uO("status" to ConnectionStatus__1.CONNECTING, "lastError" to null))
  }

  /**
   * 设置状态为已连接
   */
  fun setConnected(sessionPresent: Boolean = false) {
    // A successful connection clears the error and resets the retry count to 0, whereas
    // setDisconnected leaves reconnectAttempts as it was.
    this.updateState(_uO("status" to ConnectionStatus__1.CONNECTED, "connectedAt" to Date.now(), "lastError" to null, "reconnectAttempts" to 0, "sessionPresent" to sessionPresent))
  }

  /**
   * 设置状态为重连中
   */
  fun setReconnecting(attempts: Number) {
    // Sets the count directly; incrementReconnectAttempts derives the count from the stored value
    // instead.
    this.updateState(_uO("status" to ConnectionStatus__1.RECONNECTING, "reconnectAttempts" to attempts))
  }

  /**
   * 设置状态为断开连接中
   */
  fun setDisconnecting() {
    this.updateState(_uO("status" to ConnectionStatus__1.DISCONNECTING))
  }

  /**
   * 设置状态为已断开
   */
  fun setDisconnected(error: String? = null) {
    this.updateState(_uO("status" to ConnectionStatus__1.DISCONNECTED, "connectedAt" to null, "lastError" to error, "sessionPresent" to false))
  }

  /**
   * 设置错误状态
   */
  fun setError(error: String) {
    this.updateState(_uO("lastError" to error))
  }

  /**
   * 增加重连次数
   */
  fun incrementReconnectAttempts(): Number {
    // Reads the stored count and adds one, e.g. 2 becomes 3, which is both stored and returned;
    // status is not touched.
    val attempts = this.state.reconnectAttempts.plus(1)
    this.updateState(_uO("reconnectAttempts" to attempts))
    return attempts
  }

  /**
   * 重置重连次数
   */
  fun resetReconnectAttempts() {
    this.updateState(_uO("reconnectAttempts" to 0))
  }

  /**
   * 重置状态
   */
  fun reset() {
    // Unlike the setters, this replaces the record with a new default one rather than patching
    // fields, then notifies.
    this.state = ConnectionState(status = ConnectionStatus__1.DISCONNECTED, connectedAt = null, lastError = null, reconnectAttempts = 0, sessionPresent = false)
    this.notifyStateChange()
  }

  /**
   * 更新状态
   */
  private fun updateState(updates: UTSJSONObject) {
    // A key that the update holds is applied, null included for connectedAt and lastError; an
    // absent key leaves its field unchanged. Casts throw if a value has the wrong type.
    updates["status"]?.let { status ->
      this.state.status = status as ConnectionStatus__1
    }
    if (updates.hasOwnProperty("connectedAt")) {
      this.state.connectedAt = updates["connectedAt"] as Number?
    }
    if (updates.hasOwnProperty("lastError")) {
      this.state.lastError = updates["lastError"] as String?
    }
    updates["reconnectAttempts"]?.let { reconnectAttempts ->
      this.state.reconnectAttempts = reconnectAttempts as Number
    }
    updates["sessionPresent"]?.let { sessionPresent ->
      this.state.sessionPresent = sessionPresent as Boolean
    }
    // Notification happens once per update, after all fields are applied, so the callback never
    // sees a half-applied change.
    this.notifyStateChange()
  }

  /**
   * 通知状态变更
   */
  private fun notifyStateChange() {
    this.stateChangeCallback?.invoke(this.getConnectionState())
  }
}
