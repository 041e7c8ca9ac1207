/*
 * Decodes a quality string and a frame rate read from key frame_rate.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VideoConfig(
    val quality: String,
    @SerialName("frame_rate")
    val frameRate: Int
)
