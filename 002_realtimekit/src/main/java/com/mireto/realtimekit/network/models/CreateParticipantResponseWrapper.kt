/*
 * Serializable envelope pairing a success flag with a CreateParticipantResponse payload.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable

@Serializable
data class CreateParticipantResponseWrapper(
    val success: Boolean,
    val data: CreateParticipantResponse
)
