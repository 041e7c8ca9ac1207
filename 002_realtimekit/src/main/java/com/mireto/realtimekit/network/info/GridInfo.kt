package com.mireto.realtimekit.network.info

/**
 * Grid information for the meeting participants.
 *
 * @property maxParticipantsPerPage The maximum number of participants to display per page.
 */
data class GridInfo(
    val maxParticipantsPerPage: Int
)
