package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable

/**
 * The participant's preset from participant-details: its name, meeting config, permissions and
 * UI design tokens. Every key is required.
 */
@Serializable
data class ParticipantPreset(
    val name: String,
    val config: ParticipantPresetConfig,
    val permissions: ParticipantPresetPermission,
    val ui: UserPresetUI,
)
