/*
 * Decoded from JSON whose put_location and get_location strings must both be present.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PresignedUrlData(
    @SerialName("put_location")
    val putLocation: String,
    @SerialName("get_location")
    val getLocation: String
)
