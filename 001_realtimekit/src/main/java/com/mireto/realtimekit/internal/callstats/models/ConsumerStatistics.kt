/*
 * Groups one consumer's identifiers with its inbound video and audio stream statistics for
 * serialization.
 */
package com.mireto.realtimekit.internal.callstats.models

import kotlinx.serialization.Serializable

/**
 * Missing fields decode to empty defaults, but the ids can still decode as explicit nulls.
 */
@Serializable
internal data class ConsumerStatistics(
    val consumerId: String? = "",
    val peerId: String? = "",
    val producerId: String? = "",
    val videoStats: List<InboundVideoStreamStats> = emptyList(),
    val audioStats: List<InboundAudioStreamStats> = emptyList()
)
