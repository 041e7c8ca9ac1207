/*
 * Border width options, serialized through SerialName as the lowercase strings none, thin and fat.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class BorderWidthType {
    @SerialName("none")
    NONE,

    @SerialName("thin")
    THIN,

    @SerialName("fat")
    FAT
}
