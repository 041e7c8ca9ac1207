/*
 * Serializable payload combining participant, preset, meeting and socket data, all required when
 * decoding.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable

@Serializable
data class UserDetailsResponse(
    val participant: ParticipantData,
    val preset: ParticipantPreset,
    val meeting: MeetingData,
    val socket: SocketData
)
