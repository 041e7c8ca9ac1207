/*
 * Serializable pair of a room name and a filename that may be null.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable

@Serializable
data class PresignedUrlRequest(
    val roomName: String,
    val filename: String?
)
