package com.mireto.realtimekit.internal.callstats.models

/**
 * Packet counts last seen for one consumer, compared between reports to detect frozen media.
 */
internal data class OverallConsumerStatsValue(
    var totalVideoPacketReceived: Double?,
    var totalAudioPacketReceived: Double?,
)
