package com.mireto.realtimekit.connectedmeetings

/**
 * A meeting id with the title it should get.
 */
data class UpdateMeetingPayload(
    val id: String,
    val title: String,
)
