/*
 * Design-token settings decoded by kotlinx.serialization, with snake_case JSON keys mapped to
 * properties through SerialName, while theme and colors keep their property names.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserPresetDesignToken(
    @SerialName("border_radius")
    val borderRadius: BorderRadiusType,
    @SerialName("border_width")
    val borderWidth: BorderWidthType,
    @SerialName("spacing_base")
    val spacingBase: Int,
    val theme: String,
    val colors: UserPresetDesignColors,
)
