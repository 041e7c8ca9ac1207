package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable

/**
 * Request payload to resume a recording
 * @param action - recording action to apply
 */
@Serializable
internal data class ResumeRecordingModel(val action: String)
