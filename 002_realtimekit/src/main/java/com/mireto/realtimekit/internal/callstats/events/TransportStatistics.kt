/*
 * Serializable record pairing a transport id and its consuming and producing flags with its
 * WebRtcTransportStats; every field is nullable.
 */
package com.mireto.realtimekit.internal.callstats.events

import com.mireto.realtimekit.internal.callstats.models.WebRtcTransportStats
import kotlinx.serialization.Serializable

@Serializable
data class TransportStatistics(
    val transportId: String?,
    val consuming: Boolean?,
    val producing: Boolean?,
    val stats: WebRtcTransportStats?,
)
