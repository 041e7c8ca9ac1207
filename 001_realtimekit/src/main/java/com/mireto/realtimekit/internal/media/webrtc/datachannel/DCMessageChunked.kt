/*
 * Holds one serializable string chunk together with its id, count and chunkIndex.
 */
package com.mireto.realtimekit.internal.media.webrtc.datachannel

import kotlinx.serialization.Serializable

@Serializable
data class DCMessageChunked(
    val id: String,
    val count: Int,
    val chunkIndex: Int,
    val chunk: String
)
