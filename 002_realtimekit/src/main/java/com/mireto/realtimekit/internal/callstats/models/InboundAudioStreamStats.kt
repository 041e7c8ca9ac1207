package com.mireto.realtimekit.internal.callstats.models

import kotlinx.serialization.Serializable

/**
 * Every field is nullable, so a stat the source report omits stays null rather than zero.
 */
@Serializable
internal data class InboundAudioStreamStats(
    val audioLevel: Double?,
    val concealedSamples: Double?,
    val concealmentEvents: Double?,
    val jitterBufferDelay: Double?,
    val jitterBufferEmittedCount: Double?,
    val totalAudioEnergy: Double?,
    val totalSamplesDuration: Double?,
    val totalSamplesReceived: Double?,
    val bytesReceived: Double?,
    val packetsReceived: Double?,
    val packetsLost: Double?,
    val jitter: Double?,
    val nackCount: Double?,
)
