package com.mireto.realtimekit.internal.sockrates

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Handles reconnection after a ping timeout.
 * Calls [Sockrates.disconnectOnPingTimeout], resets the backoff policy, then suspends
 * for the next backoff duration and calls [Sockrates.tryReconnection] to re-initiate
 * the connection.
 */
internal class SockratesSetPingTimeoutClosure1x1(
    private val sockrates: Sockrates
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Disconnect comes first so the reconnect starts from a closed socket.
        sockrates.disconnectOnPingTimeout()
        // Resetting first means the wait before reconnecting is the first backoff step, not one
        // grown by earlier attempts.
        sockrates.backoff.reset()
        delay(sockrates.backoff.nextBackoffDuration())
        sockrates.tryReconnection()
    }
}
