package com.mireto.realtimekit.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request payload for start a recording of a meeting
 * @param meetingId - id of the meeting
 */
@Serializable
internal data class StartRecordingModel(@SerialName("meeting_id") val meetingId: String)
