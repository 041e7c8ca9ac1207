package com.mireto.realtimekit.observability

import kotlinx.serialization.Serializable

/**
 * Body of one log upload: the meeting's metadata, the batch of logs (each as RtkLog.asMap) and the
 * tag naming the sending SDK.
 */
@Serializable
internal data class PostRtkLogs(
    val meetingMetaData: MeetingMetaData,
    val logs: List<Map<String, String?>>,
    val observabilityTag: String,
)
