package com.mireto.realtimekit.internal.callstats.models

import kotlinx.serialization.SerialName

/**
 * Network throughput information.
 */
internal data class ThroughputInformation(
    val throughput: Long,
    val fractionLoss: Long,
    @SerialName("RTT")
    val rtt: Long,
    val jitter: Long,
    @SerialName("backendRTT")
    val backendRtt: Long?,
)
