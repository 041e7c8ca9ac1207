package com.mireto.realtimekit.network.info

/**
 * Identifies a recording on the server; id is used in the recording REST paths.
 */
internal data class RecordingInfo(val id: String)
