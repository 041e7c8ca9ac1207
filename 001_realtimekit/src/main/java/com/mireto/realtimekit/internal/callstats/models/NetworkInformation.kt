/*
 * Carries one set of network measurements as a serializable record in which any field may be null.
 */
package com.mireto.realtimekit.internal.callstats.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON keys match the property names except rtt and backendRtt, which serialize as RTT and
 * backendRTT.
 */
@Serializable
internal data class NetworkInformation(
    val turnConnectivity: Boolean?,
    val effectiveNetworkType: String?,
    val connectivity: IceConnectivity?,
    val throughput: Long?,
    val fractionLoss: Long?,
    @SerialName("RTT") val rtt: Long?,
    val jitter: Long?,
    @SerialName("backendRTT") val backendRtt: Long?,
)
