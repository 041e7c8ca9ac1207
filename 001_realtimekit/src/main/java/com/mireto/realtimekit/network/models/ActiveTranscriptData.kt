/*
 * Serializable payload that maps the JSON key transcript_download_url to transcriptDownloadUrl.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ActiveTranscriptData(
    @SerialName("transcript_download_url")
    val transcriptDownloadUrl: String
)
