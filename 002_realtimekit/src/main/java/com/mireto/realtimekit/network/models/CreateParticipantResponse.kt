package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable

/**
 * The participant the server created and the auth token it issued for it.
 */
@Serializable
data class CreateParticipantResponse(
    val id: String,
    val token: String,
)
