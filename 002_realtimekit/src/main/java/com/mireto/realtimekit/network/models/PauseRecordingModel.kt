/*
 * A one-field serializable payload whose JSON object holds just an action string.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable

@Serializable
data class PauseRecordingModel(val action: String)
