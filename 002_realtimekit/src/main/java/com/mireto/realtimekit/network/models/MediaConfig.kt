/*
 * Pairs required video and screenshare settings, both decoded as VideoConfig.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable

@Serializable
data class MediaConfig(
    val video: VideoConfig,
    val screenshare: VideoConfig,
)
