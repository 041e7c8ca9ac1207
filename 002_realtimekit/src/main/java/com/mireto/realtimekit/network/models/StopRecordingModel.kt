/*
 * Serializable model with one required action string, so decoding input that lacks it fails.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable

@Serializable
data class StopRecordingModel(
    val action: String
)
