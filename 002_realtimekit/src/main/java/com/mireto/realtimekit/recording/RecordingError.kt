/*
 * Defines the recording error family. Each case carries a numeric code and a message, which
 * defaults to the text RecordingErrorUtils gives for that code.
 */
package com.mireto.realtimekit.recording

import com.mireto.realtimekit.errors.RtkError

sealed class RecordingError(
    override val code: Int,
    override val message: String = RecordingErrorUtils.getErrorString(code)
) : RtkError {
    data object PermissionDenied : RecordingError(RecordingErrorUtils.ERR_CODE_PERMISSION_DENIED)

    /**
     * Keeps code 7001 but replaces the default message with the caller's own text.
     */
    class OperationFailed(errorMessage: String) :
        RecordingError(code = RecordingErrorUtils.ERR_CODE_OPERATION_FAILED, message = errorMessage)

    /**
     * RecordingNotFound is returned when no recording is in progress
     */
    data object RecordingNotFound : RecordingError(RecordingErrorUtils.ERR_CODE_NO_REC)

    override fun toString(): String = RecordingErrorUtils.errorToString(this)
}
