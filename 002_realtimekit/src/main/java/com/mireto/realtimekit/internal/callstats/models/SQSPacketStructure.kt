/*
 * Bundles one event chunk with a peer id into a single serializable packet.
 */
package com.mireto.realtimekit.internal.callstats.models

import com.mireto.realtimekit.internal.callstats.events.EventChunk
import kotlinx.serialization.Serializable

/**
 * Requires EventChunk itself to be serializable for encoding to compile.
 */
@Serializable
internal data class SQSPacketStructure(
    val payload: EventChunk,
    val peerId: String
)
