/*
 * Serializable flags for whether a participant may close or start plugins, with PluginConfig
 * entries keyed by string; the flags use snake_case serialized names.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ParticipantPluginPreset(
    @SerialName("can_close") val canClose: Boolean,
    @SerialName("can_start") val canStart: Boolean,
    val config: Map<String, PluginConfig>
) {
    companion object
}
