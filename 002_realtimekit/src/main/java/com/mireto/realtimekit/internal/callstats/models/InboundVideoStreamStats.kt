/*
 * Holds one inbound video stream's receive statistics as a kotlinx.serialization data class,
 * covering decoded, received and dropped frame counts, frame size and rate, byte and packet
 * counts, loss, jitter and NACK/FIR counts.
 */
package com.mireto.realtimekit.internal.callstats.models

import kotlinx.serialization.Serializable

/**
 * Every field is nullable with no default value, so a metric that is not reported stays null
 * rather than being read as zero.
 */
@Serializable
internal data class InboundVideoStreamStats(
    val framesDecoded: Double?,
    val keyFramesDecoded: Double?,
    val framesReceived: Double?,
    val decoderImplementation: String?,
    val frameHeight: Double?,
    val frameWidth: Double?,
    val droppedFrames: Double?,
    val frameRateMean: Double?,
    val framesDropped: Double?,
    val framesPerSecond: Double?,
    val firCount: Double?,
    val bytesReceived: Double?,
    val packetsReceived: Double?,
    val packetsLost: Double?,
    val jitter: Double?,
    val nackCount: Double?,
)
