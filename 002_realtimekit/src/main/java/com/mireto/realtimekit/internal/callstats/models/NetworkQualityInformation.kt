package com.mireto.realtimekit.internal.callstats.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Connectivity and throughput test results combined; rtt and backendRtt serialize as "RTT" and
 * "backendRTT".
 */
@Serializable
internal data class NetworkQualityInformation(
    val connectivity: IceConnectivity?,
    val throughput: Long,
    val fractionLoss: Long,
    @SerialName("RTT") val rtt: Long,
    val jitter: Long,
    @SerialName("backendRTT") val backendRtt: Long?,
)
