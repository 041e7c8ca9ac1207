/*
 * Serialized color palette for a preset design, with brand and background as keyed maps; no field
 * has a default, so decoding fails when any key is missing.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserPresetDesignColors(
    val brand: Map<String, String>,
    val background: Map<String, String>,
    val danger: String,
    val text: String,
    @SerialName("text_on_brand") val textOnBrand: String,
    val success: String,
    @SerialName("video_bg") val videoBg: String,
    val warning: String
)
