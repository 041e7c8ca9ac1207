package com.mireto.realtimekit.internal.callstats.models

import kotlinx.serialization.Serializable

/**
 * Transport stats; the round-trip and bitrate figures are var so the candidate pair and the
 * remote-inbound records can refine them after parsing.
 */
@Serializable
data class WebRtcTransportStats(
    val bytesReceived: Double?,
    val bytesSent: Double?,
    var roundTripTime: Double?,
    var totalRoundTripTime: Double?,
    var availableOutgoingBitrate: Double?,
    val availableIncomingBitrate: Double?,
    val dtlsCipher: String?,
    val dtlsState: String?,
    val iceRole: String?,
    val packetsReceived: Double?,
    val packetsSent: Double?,
)
