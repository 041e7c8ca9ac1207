package com.mireto.realtimekit.recording

import com.mireto.realtimekit.utils.Result

/**
 * The recording actions that RtkRecording calls, and the current recording state.
 */
internal interface IRecordingController {
    val state: RecordingState

    suspend fun start(): Result<Unit, RecordingError>

    suspend fun stop(): Result<Unit, RecordingError>

    suspend fun pause(): Result<Unit, RecordingError>

    suspend fun resume(): Result<Unit, RecordingError>
}
