/*
 * Serializable holder pairing separate MediaPreset settings for a participant's video, audio and
 * screenshare.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable

@Serializable
data class ParticipantMediaPreset(
    val video: MediaPreset,
    val audio: MediaPreset,
    val screenshare: MediaPreset,
) {
    companion object
}
