/*
 * Carries byte totals, round-trip times and available bitrates, each a nullable Double so a
 * missing value stays null.
 */
package com.mireto.realtimekit.internal.callstats.models

data class IceCandidatePairStats(
    val bytesReceived: Double?,
    val bytesSent: Double?,
    val currentRoundTripTime: Double?,
    val totalRoundTripTime: Double?,
    val availableOutgoingBitrate: Double?,
    val availableIncomingBitrate: Double?
)
