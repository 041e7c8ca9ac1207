/*
 * Handles a ping timeout: disconnects, resets the backoff before asking for its next delay, waits
 * that long, then attempts reconnection.
 */
package com.mireto.realtimekit.internal.sockrates

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class SockratesSetPingTimeoutClosure1x1(private val sockrates: Sockrates) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    sockrates.disconnectOnPingTimeout()
    sockrates.backoff.reset()
    val delayMs = sockrates.backoff.nextBackoffMillis()
    delay(delayMs)
    sockrates.tryReconnection()
  }
}
