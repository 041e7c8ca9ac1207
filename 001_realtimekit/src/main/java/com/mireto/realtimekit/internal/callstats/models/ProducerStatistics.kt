/*
 * Serializable record pairing one producer identifier with its outbound video and audio stream
 * statistics.
 */
package com.mireto.realtimekit.internal.callstats.models

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that leaves any field
 * out.
 */
@Serializable
internal data class ProducerStatistics(
    val producerId: String = "",
    val videoStats: List<OutboundVideoStreamStats> = emptyList(),
    val audioStats: List<OutboundAudioStreamStats> = emptyList(),
)
