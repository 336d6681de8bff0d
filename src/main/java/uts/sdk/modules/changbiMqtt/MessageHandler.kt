/*
 * Keeps two bounded in-memory queues: one of outgoing messages waiting to be sent and one of
 * received messages, each entry stamped with the current time in milliseconds. Outgoing entries
 * get a generated id so a caller can drop them later with removeMessage. Both queues share one
 * size limit, and when a queue is full its oldest entry is dropped before the new one is appended.
 */
package uts.sdk.modules.changbiMqtt

import io.dcloud.uts.Date
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.toString
import io.dcloud.uts.utsArrayOf

/**
 * 消息处理器
 * 负责消息队列管理、消息ID生成、消息流控
 */
open class MessageHandler {
  private var messageQueue: UTSArray<PendingMessage> = utsArrayOf()
  private var receivedQueue: UTSArray<ReceivedMessage> = utsArrayOf()
  private var maxQueueSize: Number = 1000
  private var messageIdCounter: Number = 0

  /**
   * 生成消息ID
   */
  private fun generateMessageId(): String {
    // The counter is incremented before use, so the first id is built from 1, e.g. msg_1_ followed
    // by the current milliseconds.
    this.messageIdCounter = this.messageIdCounter.inc()
    return "msg_${this.messageIdCounter.toString(10)}_${Date.now().toString(10)}"
  }

  /**
   * 添加待发送消息
   */
  fun queueMessage(topic: String, payload: Any, qos: Number, retain: Boolean): PendingMessage {
    val message = PendingMessage(
      id = this.generateMessageId(),
      topic = topic,
      payload = payload,
      qos = qos,
      retain = retain,
      timestamp = Date.now(),
      retryCount = 0
    )

    // Only one entry is shifted per push, so after the limit is lowered below the current length
    // the queue stays at that length rather than shrinking.
    if (this.messageQueue.length >= this.maxQueueSize) {
      this.messageQueue.shift()
    }

    this.messageQueue.push(message)
    return message
  }

  /**
   * 移除消息
   */
  fun removeMessage(messageId: String) {
    val index = this.messageQueue.findIndex(fun(msg: PendingMessage): Boolean {
      return msg.id == messageId
    }
    )
    if (index > -1) {
      // Removes the first entry with that id; an unknown id leaves the queue unchanged.
      this.messageQueue.splice(index, 1)
    }
  }

  /**
   * 获取待发送消息
   */
  fun getPendingMessages(): UTSArray<PendingMessage> {
    // Hands back the live array, so a later clear swaps in a new array and this reference keeps
    // the old entries.
    return this.messageQueue
  }

  /**
   * 清空待发送消息
   */
  fun clearPendingMessages() {
    this.messageQueue = utsArrayOf<PendingMessage>()
  }

  /**
   * 处理收到的消息
   */
  fun handleIncomingMessage(topic: String, payload: Any, qos: Number, retain: Boolean): ReceivedMessage {
    val message = ReceivedMessage(
      topic = topic,
      payload = payload,
      qos = qos,
      retain = retain,
      timestamp = Date.now()
    )

    if (this.receivedQueue.length >= this.maxQueueSize) {
      this.receivedQueue.shift()
    }

    this.receivedQueue.push(message)
    return message
  }

  /**
   * 获取收到的消息
   */
  fun getReceivedMessages(): UTSArray<ReceivedMessage> {
    return this.receivedQueue
  }

  /**
   * 清空收到的消息
   */
  fun clearReceivedMessages() {
    this.receivedQueue = utsArrayOf<ReceivedMessage>()
  }

  /**
   * 设置最大队列大小
   */
  fun setMaxQueueSize(size: Number) {
    this.maxQueueSize = size
  }

  /**
   * 获取队列统计
   */
  fun getQueueStats(): UTSJSONObject {
    return _uO("pendingCount" to this.messageQueue.length, "receivedCount" to this.receivedQueue.length, "maxQueueSize" to this.maxQueueSize)
  }
}
