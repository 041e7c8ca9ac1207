/*
 * Wraps the design tokens under the JSON key design_tokens, and decoding fails when that field is
 * missing because it has no default.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserPresetUI(
    @SerialName("design_tokens")
    val designTokens: UserPresetDesignToken
)
