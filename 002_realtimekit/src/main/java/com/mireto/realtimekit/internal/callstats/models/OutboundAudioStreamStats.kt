package com.mireto.realtimekit.internal.callstats.models

import kotlinx.serialization.Serializable

/**
 * Every field is nullable; remoteData is var so it can be attached after construction.
 */
@Serializable
internal data class OutboundAudioStreamStats(
    val bytesSent: Double?,
    val packetsSent: Double?,
    val retransmittedBytesSent: Double?,
    val retransmittedPacketsSent: Double?,
    var remoteData: RemoteInboundStreamStats?,
    val nackCount: Double?,
)
