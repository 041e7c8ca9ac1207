package com.mireto.realtimekit.internal.callstats.models

import kotlinx.serialization.Serializable

/**
 * What the remote side reports about one outbound stream; localId names that stream.
 */
@Serializable
internal data class RemoteInboundStreamStats(
    val jitter: Double?,
    val fractionLost: Double?,
    val roundTripTime: Double?,
    val roundTripTimeMeasurements: Double?,
    val totalRoundTripTime: Double?,
    val packetsLost: Double?,
    val localId: String?,
)
