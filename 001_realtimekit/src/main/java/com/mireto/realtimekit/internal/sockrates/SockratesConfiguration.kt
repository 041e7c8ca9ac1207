/*
 * Immutable connection settings for the client, with defaults: 30-second ping timeout, 20-second
 * response timeout, up to 10 reconnection attempts, auto-reconnect on, client-initiated pings off.
 * Only internal code can construct it.
 */
package com.mireto.realtimekit.internal.sockrates

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

data class SockratesConfiguration internal constructor(
    val pingTimeout: Duration = 30.toDuration(DurationUnit.SECONDS),
    val responseTimeout: Duration = 20.toDuration(DurationUnit.SECONDS),
    val maxReconnectionAttempts: Int = 10,
    // disconnect if ping timeout happened
    val disconnectOnPingTimeout: Boolean = true,
    val autoReconnect: Boolean = true,
    val retryConnectionOnFailure: Boolean = false,
    val clientInitiatedPings: Boolean = false,
    val clientInitiatedPingInterval: Duration = 30.toDuration(DurationUnit.SECONDS),

    ) {

}
