/*
 * Serializable video settings; frame rate uses the "frame_rate" key.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding input without "simulcast" yields false.
 */
@Serializable
data class VideoConfig(
    val quality: String,
    @SerialName("frame_rate")
    val frameRate: Int,
    val simulcast: Boolean = false,
)
