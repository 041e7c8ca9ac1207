/*
 * Holds Sockrates timing and reconnection settings; every field has a default, so callers override
 * only what differs.
 */
package com.mireto.realtimekit.internal.sockrates

data class SockratesConfiguration(
    val pingTimeoutInMillis: Long = 30000L,
    val responseTimeoutInMillis: Long = 20000L,
    val maxReconnectionAttempts: Int = 10,
    val disconnectOnPingTimeout: Boolean = true,
    val autoReconnect: Boolean = true,
    val retryConnectionOnFailure: Boolean = false,
)
