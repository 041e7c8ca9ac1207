package com.mireto.realtimekit.internal.sockrates

import kotlinx.coroutines.CoroutineScope

/**
 * Triggered when a ping timeout is detected.
 * Delegates to [Sockrates.disconnectOnPingTimeout] without reconnecting.
 */
internal class SockratesSetPingTimeoutClosure1x2(
    private val sockrates: Sockrates
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Nothing schedules a reconnect here; any reconnect has to be started elsewhere.
        sockrates.disconnectOnPingTimeout()
    }
}
