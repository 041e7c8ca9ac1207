/*
 * Holds one snapshot of outbound video sending and encoding counters as a kotlinx serializable
 * record. Every field is nullable, and counts are stored as Double. remoteData nests the matching
 * remote inbound stream stats.
 */
package com.mireto.realtimekit.internal.callstats.models

import kotlinx.serialization.Serializable

/**
 * remoteData is the only var, so the paired remote inbound stats can be set after construction.
 * The serializer is generated from the property names, so renaming a property changes its
 * serialized key.
 */
@Serializable
internal data class OutboundVideoStreamStats(
    val hugeFramesSent: Double?,
    val pliCount: Double?,
    val qpSum: Double?,
    val framesEncoded: Double?,
    val framesSent: Double?,
    val keyFramesEncoded: Double?,
    val encoderImplementation: String?,
    val qualityLimitationReason: String?,
    val qualityLimitationResolutionChanges: Double?,
    val totalEncodeTime: Double?,
    val totalPacketSendDelay: Double?,
    val frameHeight: Double?,
    val frameWidth: Double?,
    val droppedFrames: Double?,
    val frameRateMean: Double?,
    val framesDropped: Double?,
    val framesPerSecond: Double?,
    val firCount: Double?,
    val bytesSent: Double?,
    val packetsSent: Double?,
    val retransmittedBytesSent: Double?,
    val retransmittedPacketsSent: Double?,
    var remoteData: RemoteInboundStreamStats?,
    val nackCount: Double?
)
