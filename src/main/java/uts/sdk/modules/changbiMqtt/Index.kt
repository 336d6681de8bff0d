/*
 * Wraps a native MQTT helper in a promise-based client API with named events, plus thin JS-facing
 * wrappers that turn each promise into a Deferred. Shared module-level singletons hold
 * subscriptions, message queues, connection status and reconnect settings. initMqttHelper wires
 * native callbacks into them once, and connect() calls it first, so the other operations reject
 * until a connect has run. Native callbacks update stateManager, and its change callback turns
 * status changes into user events. A lost connection goes to connectionManager, whose reconnect
 * callback calls connect() with the saved options and then subscribes again to every recorded
 * topic.
 */
package uts.sdk.modules.changbiMqtt

import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toDeferred
import io.dcloud.uts.toString

import kotlinx.coroutines.Deferred

import uni.changbi.mqtt.MqttHelper

// ==================== Internal State ====================

var mqttHelper: MqttHelper? = null;

var eventListeners = Map<String, UTSArray<(EventData) -> Unit>>();

// Exposed as a plain field so it does not clash with setLogLevel()
@JvmField
var logLevel: LogLevel__1 = LogLevel__1.INFO;

/**
 * These singletons live for the whole process and are shared by the public API and the native
 * callbacks, so their state carries across repeated connect and disconnect calls.
 */
var subscriptionManager = SubscriptionManager();
var messageHandler = MessageHandler();
var stateManager = StateManager();
var connectionManager = ConnectionManager();

// Internal callback references for proper cleanup
var connectCallbackRef: ((Boolean, String?) -> Unit)? = null;
var messageCallbackRef: ((String, String, Number, Boolean) -> Unit)? = null;
var closeCallbackRef: (() -> Unit)? = null;
var connectionLostCallbackRef: (() -> Unit)? = null;

/**
 * 初始化 MQTT 客户端
 */
fun initMqttHelper() {
	// Runs its setup at most once. If no app context is available, mqttHelper stays null and the
	// calling operation rejects.
	if (mqttHelper == null) {
		val context = UTSAndroid.getAppContext();
		if (context != null) {
			mqttHelper = MqttHelper(context);
			
			// Setup state change callback for automatic event emission: events follow a change of
			// status, not every update of the state.
			var lastStatus = stateManager.getConnectionState().status;
			// lastStatus lives in this closure, so repeated updates with the same status emit
			// nothing. A reconnect goes RECONNECTING ("reconnect" event), then CONNECTING from
			// connect() (no event, but lastStatus is updated), then CONNECTED ("connect" event).
			stateManager.setStateChangeCallback({ state ->
				if (state.status == lastStatus) {
					return@setStateChangeCallback;
				}
				lastStatus = state.status;
				when (state.status) {
					ConnectionStatus__1.CONNECTED -> {
						emitEvent("connect", EventData(sessionPresent = state.sessionPresent));
					}
					// A disconnect always emits "close", and it also emits "offline" when the new
					// state carries an error, as after a failed connect.
					ConnectionStatus__1.DISCONNECTED -> {
						emitEvent("close", EventData());
						if (state.lastError != null) {
							emitEvent("offline", EventData(error = state.lastError!!));
						}
					}
					ConnectionStatus__1.RECONNECTING -> {
						emitEvent("reconnect", EventData(reconnectAttempts = state.reconnectAttempts));
					}
					else -> { }
				}
			});

			// Setup connection manager callbacks
			// Connection options are stored when connect() is called
			connectionManager.setReconnectCallback({
				// If no options have been saved, the callback does nothing and no attempt is
				// counted.
				val savedOptions = connectionManager.getConnectionOptions();
				if (savedOptions != null) {
					// The incremented count goes into the RECONNECTING state, so the "reconnect"
					// event reports it. For example, the third attempt emits reconnectAttempts 3
					// and logs "attempt 3".
					val attempts = stateManager.incrementReconnectAttempts();
					stateManager.setReconnecting(attempts);
					logMessage(LogLevel__1.INFO, "Reconnecting... (attempt " + attempts.toString(10) + ")");
					
					// Trigger actual reconnection
					connect(savedOptions)
						.then({
							// connect() has saved these same options again and rebuilt the
							// reconnect config before this runs. The attempt counter is reset only
							// after a successful reconnect.
							connectionManager.onReconnectSuccess();
							stateManager.resetReconnectAttempts();
							// Restore subscriptions
							val subscriptions = subscriptionManager.getSubscriptions();
							var i: Number = 0;
							while (i < subscriptions.length) {
								// A copy of the list is read before the loop, so removing and
								// re-adding entries inside the loop does not change what is
								// iterated.
								val sub = subscriptions[i.toInt()];
								// Dropped first so that subscribe() subscribes on the broker again
								// and records the topic once.
								subscriptionManager.removeSubscription(sub.topic);
								// Each topic is restored on its own, and a failure is only logged,
								// so one bad topic does not stop the rest from being subscribed.
								subscribe(sub.topic, sub.qos).catch(fun(err: Any?) {
									val errMsg = if (err != null) (err as UTSError).message else "Unknown error";
									logMessage(LogLevel__1.ERROR, "Failed to restore subscription: " + errMsg);
								});
								i++;
							}
						})
						.catch(fun(err: Any?) {
							// connectionManager is told about the failure and decides what happens
							// next; this callback only logs the error.
							connectionManager.onReconnectFailure();
							val errMsg = if (err != null) (err as UTSError).message else "Unknown error";
							logMessage(LogLevel__1.ERROR, "Reconnect failed: " + errMsg);
						});
				}
			});

			// Handle reaching the reconnect attempt limit
			connectionManager.setMaxAttemptsCallback({
				// This path emits "offline" directly rather than through a state change, so no
				// "close" event comes with it.
				logMessage(LogLevel__1.ERROR, "Max reconnect attempts reached");
				emitEvent("offline", EventData(error = "Max reconnect attempts reached"));
			});
			
			// Register internal callbacks with proper references
			connectCallbackRef = fun(sessionPresent: Boolean, error: String?) {
				// Only success updates the state here. A failure reaches the onError of connect(),
				// which records the error.
				if (error == null) {
					stateManager.setConnected(sessionPresent);
					logMessage(LogLevel__1.INFO, "Connected to MQTT broker");
				}
				// Error case is handled by connect promise
			};
			mqttHelper!!.setConnectCallback(connectCallbackRef!!);

			// Each incoming message is first handed to messageHandler and then emitted to
			// listeners directly, without going through stateManager.
			messageCallbackRef = fun(topic: String, message: String, qos: Number, retain: Boolean) {
				// Handle incoming message through message handler
				messageHandler.handleIncomingMessage(topic, message, qos, retain);
				
				// Emit message event to user
				emitEvent("message", EventData(
					topic = topic,
					payload = message,
					qos = qos,
					retain = retain
				));
				
				logMessage(LogLevel__1.DEBUG, "Message received on topic " + topic);
			};
			mqttHelper!!.setMessageCallback(messageCallbackRef!!);

			// The state is set to DISCONNECTED with no error, so listeners get "close" if the
			// status changed.
			closeCallbackRef = fun() {
				stateManager.setDisconnected();
				logMessage(LogLevel__1.INFO, "Connection closed");
			};
			mqttHelper!!.setCloseCallback(closeCallbackRef!!);

			// The status is not changed here; connectionManager decides whether and when the
			// reconnect callback runs.
			connectionLostCallbackRef = fun() {
				logMessage(LogLevel__1.WARN, "Connection lost, attempting to reconnect...");
				connectionManager.handleConnectionLost();
			};
			mqttHelper!!.setConnectionLostCallback(connectionLostCallbackRef!!);
		}
	}
}

/**
 * Maps an event name to its listeners in registration order. on() appends to the list, and off()
 * removes entries by function identity.
 */
var userEventCallbacks = Map<String, UTSArray<(EventData) -> Unit>>();

/**
 * 触发事件给用户回调
 */
fun emitEvent(event: String, data: EventData) {
	// Events with no listeners are dropped. Each handler runs in its own try, so one throwing
	// handler does not stop the rest; a copy is walked, so a handler may call off().
	val callbacks = userEventCallbacks.get(event);
	if (callbacks != null) {
		for (callback in callbacks.slice()) {
			try {
				callback(data);
			} catch (err: Throwable) {
				console.error("Error in event handler for " + event + ":", err);
			}
		}
	}
}

/**
 * 内部日志方法
 */
fun logMessage(level: LogLevel__1, message: String) {
	// Messages at or above the current level are printed, and all of them go to console.log
	// whatever their level.
	if (level >= logLevel) {
		console.log("[MQTT] " + message);
	}
}

// ==================== Public API ====================

/**
 * 连接到 MQTT 服务器
 */
fun connect(options: ConnectionOptions): UTSPromise<Unit> {
	// Every failure is turned into a rejection of this promise, including exceptions thrown
	// synchronously inside the executor.
	return UTSPromise<Unit>(fun(resolve, reject) {
		try {
			initMqttHelper();

			if (mqttHelper == null) {
				reject(UTSError("Failed to initialize MQTT helper"));
				return;
			}

			// Save connection options for reconnection
			connectionManager.saveConnectionOptions(options);

			// Set reconnect config if provided
			if (options.reconnectPeriod != null) {
				// With only reconnectPeriod given, the config becomes (period, 10 attempts).
				val reconnectConfig = ReconnectConfig(
					enabled = true,
					reconnectPeriod = options.reconnectPeriod!!,
					maxReconnectAttempts = 10
				);
				connectionManager.setReconnectConfig(reconnectConfig);
			}
			
			if (options.maxReconnectAttempts != null) {
				// This replaces any config set just above. Period 2000 with max 3 becomes (2000,
				// 3), and max 3 alone becomes (5000, 3). With neither option set, the previous
				// config is kept.
				val reconnectConfig = ReconnectConfig(
					enabled = true,
					reconnectPeriod = options.reconnectPeriod ?: 5000,
					maxReconnectAttempts = options.maxReconnectAttempts!!
				);
				connectionManager.setReconnectConfig(reconnectConfig);
			}
			// Only an explicit false turns reconnection off; null or true turns it on.
			if (options.reconnect == false) {
				connectionManager.disableReconnect();
			} else {
				connectionManager.enableReconnect();
			}

			// Set connecting state
			stateManager.setConnecting();

			logMessage(LogLevel__1.INFO, "Connecting to " + options.url + "...");

			// Pass connection params directly to native MQTT helper
			// Defaults: clean session true, connect timeout 30000, keepalive 60. toInt() drops any
			// fraction.
			val clean = options.clean ?: true;
			val connectTimeout = options.connectTimeout ?: 30000;
			val keepalive = options.keepalive ?: 60;
			
			// With no will, the will topic and payload are null and willQos is 0.
			mqttHelper!!.connect(
				options.url,
				options.clientId,
				options.username,
				options.password,
				clean,
				connectTimeout.toInt(),
				keepalive.toInt(),
				ssl = options.ssl ?: false,
				certPath = options.certPath,
				allowUntrusted = options.allowUntrusted ?: false,
				willTopic = options.will?.topic,
				willPayload = options.will?.payload,
				willQos = (options.will?.qos ?: 0).toInt(),
				willRetain = options.will?.retain ?: false,
				onSuccess = fun() {
					// Resolving does not set the state. CONNECTED is set separately by the native
					// connect callback registered in initMqttHelper.
					resolve(Unit);
				},
				onError = fun(err: String) {
					// Setting the error first makes the state callback emit "close" and "offline"
					// when the status changes. The extra "error" event is emitted only on this
					// path.
					stateManager.setDisconnected(err);
					logMessage(LogLevel__1.ERROR, "Connection failed: " + err);
					emitEvent("error", EventData(error = err));
					reject(UTSError(err));
				}
			);

		} catch (err: Throwable) {
			// A synchronous failure records the error in the state but emits no "error" event.
			val errorMsg = "Connection error: " + err;
			stateManager.setDisconnected(errorMsg);
			reject(UTSError(errorMsg));
		}
	});
}

/**
 * 断开 MQTT 连接
 */
fun disconnect(): UTSPromise<Unit> {
	return UTSPromise<Unit>(fun(resolve, reject) {
		try {
			// If the helper was never initialized, there is nothing to disconnect, so the promise
			// resolves at once.
			if (mqttHelper == null) {
				resolve(Unit);
				return;
			}

			// Cancel any pending reconnection
			connectionManager.cancelReconnect();
			
			stateManager.setDisconnecting();
			logMessage(LogLevel__1.INFO, "Disconnecting...");
			
			mqttHelper!!.disconnect(
				fun() {
					// After a clean disconnect the recorded subscriptions and reconnect state are
					// dropped, so a later connect has no topics to restore.
					stateManager.setDisconnected();
					subscriptionManager.clearSubscriptions();
					connectionManager.reset();
					logMessage(LogLevel__1.INFO, "Disconnected and cleared subscriptions");
					resolve(Unit);
				},
				fun(err: String) {
					// On failure the recorded subscriptions and saved options are kept.
					stateManager.setDisconnected(err);
					reject(UTSError(err));
				}
			);
			
		} catch (err: Throwable) {
			val errorMsg = "Disconnect error: " + err;
			stateManager.setDisconnected(errorMsg);
			reject(UTSError(errorMsg));
		}
	});
}

/**
 * 检查是否已连接
 */
fun isConnected(): Boolean {
	// This asks the native helper directly rather than stateManager, so it can differ from the
	// status reported by getConnectionState.
	return mqttHelper?.isConnected() ?: false;
}

/**
 * 订阅主题
 */
fun subscribe(topic: Any, qos: Number = 0): UTSPromise<Unit> {
	return UTSPromise<Unit>(fun(resolve, reject) {
		try {
			if (mqttHelper == null) {
				reject(UTSError("Client not initialized"));
				return;
			}

			// 处理单个或多个主题
			val topics: UTSArray<String> = if (UTSArray.isArray(topic)) {
				topic as UTSArray<String>;
			} else {
				_uA(topic as String);
			};
			
			// 检查重复订阅并过滤
			var completed: Number = 0;
			var hasError: Boolean = false;
			
			for (t in topics) {
				// Check for duplicate subscription
				if (subscriptionManager.hasSubscription(t)) {
					logMessage(LogLevel__1.WARN, "Already subscribed to " + t);
					completed++;
					if (numberEquals(completed, topics.length) && !hasError) {
						resolve(Unit);
					}
					continue;
				}
				
				mqttHelper!!.subscribe(
					t,
					qos.toInt(),
					onSuccess = fun() {
						// Add to subscription manager
						subscriptionManager.addSubscription(t, qos);
						// Each topic is recorded only after the broker confirms it, and it uses
						// the single qos given for the whole call.
						logMessage(LogLevel__1.INFO, "Subscribed to " + t + " with QoS " + qos.toString(10));
						completed++;
						if (numberEquals(completed, topics.length) && !hasError) {
							resolve(Unit);
						}
					},
					onError = fun(err: String) {
						// Only the first error rejects. Once hasError is set, later confirmations
						// are still recorded but no longer resolve the promise.
						if (!hasError) {
							hasError = true;
							reject(UTSError(err));
						}
					}
				);
			}

		} catch (err: Throwable) {
			reject(UTSError("Subscribe error: " + err));
		}
	});
}

/**
 * 取消订阅主题
 */
fun unsubscribe(topic: Any): UTSPromise<Unit> {
	return UTSPromise<Unit>(fun(resolve, reject) {
		try {
			if (mqttHelper == null) {
				reject(UTSError("Client not initialized"));
				return;
			}

			// 处理单个或多个主题
			val topics: UTSArray<String> = if (UTSArray.isArray(topic)) {
				topic as UTSArray<String>;
			} else {
				_uA(topic as String);
			};

			var completed: Number = 0;
			var hasError: Boolean = false;
			
			for (t in topics) {
				// Check if subscription exists
				if (!subscriptionManager.hasSubscription(t)) {
					logMessage(LogLevel__1.WARN, "Not subscribed to " + t);
					completed++;
					if (numberEquals(completed, topics.length) && !hasError) {
						resolve(Unit);
					}
					continue;
				}
				
				// The local record is removed only when the native unsubscribe succeeds, so a
				// failed topic stays recorded.
				mqttHelper!!.unsubscribe(
					t,
					onSuccess = fun() {
						// Remove from subscription manager
						subscriptionManager.removeSubscription(t);
						logMessage(LogLevel__1.INFO, "Unsubscribed from " + t);
						completed++;
						if (numberEquals(completed, topics.length) && !hasError) {
							resolve(Unit);
						}
					},
					onError = fun(err: String) {
						if (!hasError) {
							hasError = true;
							reject(UTSError(err));
						}
					}
				);
			}

		} catch (err: Throwable) {
			reject(UTSError("Unsubscribe error: " + err));
		}
	});
}

/**
 * 发布消息
 */
fun publish(topic: String, message: Any, options: PublishOptions?): UTSPromise<Unit> {
	return UTSPromise<Unit>(fun(resolve, reject) {
		try {
			if (mqttHelper == null) {
				reject(UTSError("Client not initialized"));
				return;
			}

			// Without options, the message is published with QoS 0 and is not retained.
			val qos = options?.qos ?: 0;
			val retain = options?.retain ?: false;

			// 转换消息类型
			val payload: String = if (UTSAndroid.`typeof`(message) == "string") {
				message as String;
			} else {
				// Convert ArrayBuffer to string
				(message as ArrayBuffer).toString();
			}

			// Pending until the broker confirms it
			val pending = messageHandler.queueMessage(topic, payload, qos, retain);
			// The queued entry is removed only on success; after an error it stays among the
			// pending messages counted in the queue stats.
			mqttHelper!!.publish(
				topic,
				payload,
				qos.toInt(),
				retain,
				onSuccess = fun() {
					messageHandler.removeMessage(pending.id);
					logMessage(LogLevel__1.DEBUG, "Published to " + topic);
					resolve(Unit);
				},
				onError = fun(err: String) {
					reject(UTSError(err));
				}
			);

		} catch (err: Throwable) {
			reject(UTSError("Publish error: " + err));
		}
	});
}

/**
 * 注册事件监听器
 */
fun on(event: String, callback: (EventData) -> Unit) {
	// Adding the same callback twice stores it twice, so it is called twice per event.
	var callbacks = userEventCallbacks.get(event);
	if (callbacks == null) {
		callbacks = UTSArray<(EventData) -> Unit>();
		userEventCallbacks.set(event, callbacks);
	}
	callbacks.push(callback);
}

/**
 * 移除事件监听器
 */
fun off(event: String, callback: ((EventData) -> Unit)?) {
	// A null callback removes every listener for the event. Otherwise only the first entry with
	// the same function identity is removed.
	if (callback == null) {
		userEventCallbacks.delete(event);
	} else {
		val callbacks = userEventCallbacks.get(event);
		if (callbacks != null) {
			val index = callbacks.indexOf(callback);
			if (index > -1) {
				callbacks.splice(index, 1);
			}
		}
	}
}

/**
 * Get current connection state
 * @returns Current connection state information
 */
fun getConnectionState(): Any {
	val state = stateManager.getConnectionState();
	// Status is given as its string value; the other fields are passed through unchanged.
	return _uO(
		"status" to state.status.value,
		"connectedAt" to state.connectedAt,
		"lastError" to state.lastError,
		"reconnectAttempts" to state.reconnectAttempts,
		"sessionPresent" to state.sessionPresent
	);
}

/**
 * Set log level for MQTT operations
 * @param level The minimum log level to output
 */
fun setLogLevel(level: LogLevel__1) {
	logLevel = level;
}

// ==================== Subscription Management ====================

/**
 * Get all active subscriptions
 * @returns Array of active subscriptions
 */
fun getSubscriptions(): UTSArray<Any> {
	// The result is a new array, so changing it leaves the manager's list alone, although the
	// entries are the same objects.
	val subscriptions = subscriptionManager.getSubscriptions();
	val result = UTSArray<Any>();
	var i: Number = 0;
	while (i < subscriptions.length) {
		result.push(subscriptions[i.toInt()]);
		i++;
	}
	return result;
}

/**
 * Get subscription count
 * @returns Number of active subscriptions
 */
fun getSubscriptionCount(): Number {
	return subscriptionManager.getSubscriptionCount();
}

/**
 * Check if a topic is subscribed
 * @param topic Topic to check
 * @returns True if the topic is subscribed
 */
fun hasSubscription(topic: String): Boolean {
	return subscriptionManager.hasSubscription(topic);
}

// ==================== Message Queue Management ====================

/**
 * Get message queue statistics
 * @returns Statistics about pending and received messages
 */
fun getMessageQueueStats(): UTSJSONObject {
	return messageHandler.getQueueStats();
}

/**
 * Clear all pending and received messages
 */
fun clearMessageQueues() {
	// Both queues are emptied, so the counts returned by getMessageQueueStats are cleared as well.
	messageHandler.clearPendingMessages();
	messageHandler.clearReceivedMessages();
	logMessage(LogLevel__1.INFO, "Message queues cleared");
}

// ==================== JS-Compatible API ====================

suspend fun connectByJs(options: ConnectionOptionsJSONObject): Deferred<Unit> {
	// 1. 转换参数
	val utsOptions = ConnectionOptions(
		url = options.url,
		clientId = options.clientId,
		username = options.username,
		password = options.password,
		clean = options.clean,
		connectTimeout = options.connectTimeout,
		keepalive = options.keepalive,
		reconnect = options.reconnect,
		reconnectPeriod = options.reconnectPeriod,
		maxReconnectAttempts = options.maxReconnectAttempts,
		ssl = options.ssl,
		certPath = options.certPath,
		allowUntrusted = options.allowUntrusted,
		will = options.will
	);
	
	// 2. 调用原函数
	return connect(utsOptions).toDeferred();
}

/**
 * The JS wrappers call the same functions as the API above and only convert each promise to a
 * Deferred, so their behaviour is the same.
 */
suspend fun disconnectByJs(): Deferred<Unit> {
	return disconnect().toDeferred();
}

fun isConnectedByJs(): Boolean {
	return isConnected();
}

/**
 * As in subscribe(), qos defaults to 0 and applies to every topic passed.
 */
suspend fun subscribeByJs(topic: Any, qos: Number = 0): Deferred<Unit> {
	return subscribe(topic, qos).toDeferred();
}

suspend fun unsubscribeByJs(topic: Any): Deferred<Unit> {
	return unsubscribe(topic).toDeferred();
}

suspend fun publishByJs(topic: String, message: Any, options: PublishOptionsJSONObject?): Deferred<Unit> {
	// 1. 转换参数
	val utsOptions = if (options != null) {
		// Fields missing from the JS options stay null here and fall back to QoS 0 and no retain
		// inside publish().
		PublishOptions(
			qos = options.qos,
			retain = options.retain
		);
	} else {
		null
	};
	
	// 2. 调用原函数
	return publish(topic, message, utsOptions).toDeferred();
}

fun onByJs(event: String, callback: UTSCallback): Unit {
	// Reuse one wrapper per callback so that off() can find it again
	if (callback.fnJS == null) {
		// The wrapper is stored on the UTSCallback, so later calls with the same callback reuse
		// the same function and off() can match it by identity.
		callback.fnJS = fun(params: EventData) {
			callback.invoke(params);
		};
	}
	return on(event, callback.fnJS as (EventData) -> Unit);
}

fun offByJs(event: String, callback: UTSCallback?): Unit {
	if (callback != null) {
		// If the callback was never registered, the wrapper is created here, matches no listener,
		// and nothing is removed.
		if (callback.fnJS == null) {
			callback.fnJS = fun(params: EventData) {
				callback.invoke(params);
			};
		}
		return off(event, callback.fnJS as (EventData) -> Unit);
	} else {
		// Passing no callback removes every listener for the event.
		return off(event, null);
	}
}

fun getConnectionStateByJs(): Any {
	return getConnectionState();
}

fun setLogLevelByJs(level: LogLevel__1): Unit {
	return setLogLevel(level);
}

/**
 * Returns the same copied array as getSubscriptions().
 */
fun getSubscriptionsByJs(): UTSArray<Any> {
	return getSubscriptions();
}

fun getSubscriptionCountByJs(): Number {
	return getSubscriptionCount();
}

fun hasSubscriptionByJs(topic: String): Boolean {
	return hasSubscription(topic);
}

fun getMessageQueueStatsByJs(): UTSJSONObject {
	return getMessageQueueStats();
}

fun clearMessageQueuesByJs(): Unit {
	return clearMessageQueues();
}
