/*
 * Serializable holder for a socket base URI, read from the JSON key base_uri.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SocketData(
    @SerialName("base_uri") val baseUri: String
)
