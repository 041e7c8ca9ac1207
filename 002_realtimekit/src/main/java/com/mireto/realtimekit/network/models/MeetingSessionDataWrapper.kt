/*
 * Response envelope with a success flag and required session data.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable

@Serializable
internal data class MeetingSessionDataWrapper(
    val success: Boolean,
    val data: MeetingSessionData,
)
