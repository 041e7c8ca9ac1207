/*
 * Controls a meeting's recording: state reports it, and each suspend call returns Unit on success
 * or a RecordingError.
 */
package com.mireto.realtimekit.recording

import com.mireto.realtimekit.utils.Result

internal interface IRecordingController {
    val state: RecordingState

    suspend fun start(): Result<Unit, RecordingError>

    suspend fun stop(): Result<Unit, RecordingError>

    suspend fun pause(): Result<Unit, RecordingError>

    suspend fun resume(): Result<Unit, RecordingError>
}
