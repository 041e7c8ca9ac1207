/*
 * Preset settings for a participant, decoded by kotlinx.serialization from JSON with snake_case
 * keys.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property except livestreamViewerQualities is required, and that one falls back to an empty
 * list when its key is absent.
 */
@Serializable
data class ParticipantPresetConfig(
    @SerialName("view_type")
    val viewType: String,
    internal val media: MediaConfig,
    @SerialName("max_video_streams")
    val streamsConfig: VideoStreamConfig,
    @SerialName("max_screenshare_count")
    val maxScreenShareCount: Int,
    @SerialName("livestream_viewer_qualities")
    val livestreamViewerQualities: List<Int> = emptyList(),
)
