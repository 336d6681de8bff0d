/*
 * Tests the rules of the connection, state, message and subscription managers, each on its own and
 * without a broker. Reconnect attempts run from timers on another thread, so those tests poll with
 * waitUntil and then sleep a little longer, to catch any extra attempt before counting. The state
 * test walks one StateManager through connected, error, disconnected and connecting, checking
 * which fields each step keeps or clears. The queue test fills both message queues past a limit of
 * two.
 */
package uts.sdk.modules.changbiMqtt

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.atomic.AtomicInteger

/** The rules that the jobs rest on, one manager at a time. */
class ManagerRulesTest {
    /**
     * Polls every 10 ms for up to 5 s and returns without failing; the assertions after it report
     * a timeout.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(10)
    }

    @Test
    fun connectionManagerSpendsItsAttemptBudgetThenCallsTheLimit() {
        val manager = ConnectionManager()
        // A 10 ms period and a budget of two attempts.
        manager.setReconnectConfig(ReconnectConfig(enabled = true, reconnectPeriod = 10, maxReconnectAttempts = 2))
        val attempts = AtomicInteger()
        val limits = AtomicInteger()
        // Every attempt fails, as a connect to a broker that is gone would
        manager.setReconnectCallback { attempts.incrementAndGet(); manager.onReconnectFailure() }
        manager.setMaxAttemptsCallback { limits.incrementAndGet() }
        manager.handleConnectionLost()
        manager.handleConnectionLost() // ignored while an attempt is pending
        // Two attempts must be counted here, not four.
        waitUntil { limits.get() == 1 }
        // The extra 50 ms, five periods, gives any third attempt time to show up.
        Thread.sleep(50)
        assertEquals(2, attempts.get())
        assertEquals(1, limits.get())
        // The count stays at the limit until a success resets it.
        assertEquals(2, manager.getReconnectAttempts())

        manager.onReconnectSuccess()
        assertEquals(0, manager.getReconnectAttempts())
    }

    @Test
    fun connectionManagerCancelAndDisableStopAttempts() {
        val manager = ConnectionManager()
        manager.setReconnectConfig(ReconnectConfig(enabled = true, reconnectPeriod = 50, maxReconnectAttempts = 5))
        val attempts = AtomicInteger()
        manager.setReconnectCallback { attempts.incrementAndGet() }
        manager.handleConnectionLost()
        // The manager counts as reconnecting right after the loss, before the 50 ms timer fires.
        assertTrue(manager.isReconnectingNow())
        manager.cancelReconnect()
        manager.disableReconnect()
        // After disableReconnect, a new loss schedules nothing. The 150 ms sleep covers three
        // periods.
        manager.handleConnectionLost()
        Thread.sleep(150)
        assertEquals(0, attempts.get())
        assertFalse(manager.isReconnectingNow())
    }

    @Test
    fun stateManagerUpdatesKeepAndClearFields() {
        val manager = StateManager()
        manager.setConnected(true)
        manager.setError("broken")
        var state = manager.getConnectionState()
        assertEquals(ConnectionStatus__1.CONNECTED, state.status)
        assertEquals("broken", state.lastError)
        // setConnected(true) marks the session as present, and setError leaves the status
        // connected.
        assertTrue(state.sessionPresent)
        val connectedAt = state.connectedAt
        // incrementReconnectAttempts returns the new count and leaves connectedAt unchanged.
        assertEquals(1, manager.incrementReconnectAttempts())
        assertEquals(connectedAt, manager.getConnectionState().connectedAt)

        // Disconnecting clears connectedAt and sessionPresent and keeps the reason as lastError.
        manager.setDisconnected("lost")
        state = manager.getConnectionState()
        assertNull(state.connectedAt)
        assertEquals("lost", state.lastError)
        assertFalse(state.sessionPresent)
        manager.setConnecting()
        // Connecting clears lastError, and a later connect resets the attempt count to 0.
        assertNull(manager.getConnectionState().lastError)
        manager.setConnected()
        assertEquals(0, manager.getConnectionState().reconnectAttempts)

        // The state handed out is a copy
        manager.getConnectionState().status = ConnectionStatus__1.DISCONNECTED
        assertTrue(manager.isConnected())
    }

    @Test
    fun messageHandlerQueuesDropTheOldestWhenFull() {
        val handler = MessageHandler()
        handler.setMaxQueueSize(2)
        // With a limit of two, the third message pushes out the first.
        val first = handler.queueMessage("t", "1", 0, false)
        val second = handler.queueMessage("t", "2", 0, false)
        val third = handler.queueMessage("t", "3", 0, false)
        assertEquals(listOf(second.id, third.id), handler.getPendingMessages().map { it.id })
        handler.removeMessage(second.id)
        // Removing the first, already dropped id does nothing.
        handler.removeMessage(first.id)
        assertEquals(listOf(third.id), handler.getPendingMessages().map { it.id })

        // The received queue keeps the same limit, so "a" is dropped.
        for (payload in listOf("a", "b", "c")) handler.handleIncomingMessage("t", payload, 1, false)
        assertEquals(listOf<Any>("b", "c"), handler.getReceivedMessages().map { it.payload })
        val stats = handler.getQueueStats()
        assertEquals(1, stats["pendingCount"])
        assertEquals(2, stats["receivedCount"])
    }

    @Test
    fun subscriptionManagerAddsAndRemovesByTopic() {
        val manager = SubscriptionManager()
        manager.addSubscription("a", 0)
        manager.addSubscription("b", 1)
        manager.removeSubscription("a")
        manager.removeSubscription("unknown")
        assertEquals(listOf("b"), manager.getSubscriptions().map { it.topic })
        assertEquals(1, manager.getSubscriptionCount())
        assertFalse(manager.hasSubscription("a"))
        assertEquals(1, manager.getSubscription("b")!!.qos)
        manager.clearSubscriptions()
        assertEquals(0, manager.getSubscriptionCount())
        assertTrue(manager.getSubscriptions().isEmpty())
    }
}
