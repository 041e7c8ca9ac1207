/*
 * Describes a participant preset's view, media, stream and screen-share limits as they are decoded
 * from snake_case JSON keys.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only livestreamViewerQualities may be missing from the JSON; it then decodes as an empty list.
 */
@Serializable
data class ParticipantPresetConfig(
    @SerialName("view_type")
    val viewType: String,
    val media: MediaConfig,
    @SerialName("max_video_streams")
    val streamsConfig: VideoStreamConfig,
    @SerialName("max_screenshare_count")
    val maxScreenShareCount: Int,
    @SerialName("livestream_viewer_qualities")
    val livestreamViewerQualities: List<Int> = emptyList()
)
