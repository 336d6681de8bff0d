/*
 * Tracks subscribed topics twice: in a map keyed by topic for lookups and counts, and in an array
 * that keeps the order in which topics were last added. Both must change together, which
 * addSubscription, removeSubscription and clearSubscriptions each do.
 */
package uts.sdk.modules.changbiMqtt

import io.dcloud.uts.Date
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.utsArrayOf

/**
 * 订阅管理器
 * 负责管理主题订阅信息
 */
open class SubscriptionManager {
  private var subscriptions: Map<String, Subscription> = Map<String, Subscription>()
  private var subscriptionList: UTSArray<Subscription> = utsArrayOf()

  /**
   * 添加订阅
   */
  fun addSubscription(topic: String, qos: Number) {
    val subscription = Subscription(topic = topic, qos = qos, subscribedAt = Date.now())

    // A topic added again replaces its earlier entry, so the list holds each topic once, as the map does.
    this.removeSubscription(topic)
    this.subscriptions.set(topic, subscription)
    // Because the old entry was removed first, adding a topic again moves it to the end of the
    // list with a new subscribedAt.
    this.subscriptionList.push(subscription)
  }

  /**
   * 移除订阅
   */
  fun removeSubscription(topic: String) {
    this.subscriptions.delete(topic)
    
    val index = this.subscriptionList.findIndex(fun(s: Subscription): Boolean {
      return s.topic == topic
    }
    )
    if (index > -1) {
      this.subscriptionList.splice(index, 1)
    }
  }

  /**
   * 检查订阅是否存在
   */
  fun hasSubscription(topic: String): Boolean {
    return this.subscriptions.has(topic)
  }

  /**
   * 获取订阅信息
   */
  fun getSubscription(topic: String): Subscription? {
    return this.subscriptions.get(topic)
  }

  /**
   * 获取所有订阅
   */
  fun getSubscriptions(): UTSArray<Subscription> {
    // Returns a copy of the array so callers cannot reorder or shorten the list, though the
    // Subscription objects are shared.
    return this.subscriptionList.slice()
  }

  /**
   * 清空所有订阅
   */
  fun clearSubscriptions() {
    this.subscriptions.clear()
    this.subscriptionList = utsArrayOf<Subscription>()
  }

  /**
   * 获取订阅数量
   */
  fun getSubscriptionCount(): Number {
    return this.subscriptions.size
  }
}
