/*
 * Decoded livestream payload; playback URL and status must be present, while stream key and ingest
 * server default to null.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LivestreamData(
    @SerialName("playback_url") val url: String,
    val status: String,
    @SerialName("stream_key") val streamKey: String? = null,
    @SerialName("ingest_server") val ingestionServer: String? = null,
)
