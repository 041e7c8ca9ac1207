/*
 * Border radius options; SerialName maps each constant to its wire string, for example
 * EXTRA_ROUNDED as "extra-rounded".
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class BorderRadiusType {
    @SerialName("rounded")
    ROUNDED,

    @SerialName("sharp")
    SHARP,

    @SerialName("extra-rounded")
    EXTRA_ROUNDED,

    @SerialName("circular")
    CIRCULAR
}
