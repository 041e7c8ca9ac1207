/*
 * Pairs a participant's data with its ParticipantPreset as one serializable payload.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable

@Serializable
data class ParticipantDataWrapper(
    val participant: ParticipantData,
    val preset: ParticipantPreset
)
