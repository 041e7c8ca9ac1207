/*
 * Holds the recording error codes 7000 to 7003, their default messages and four exception message
 * strings. It also names each RecordingError case for the shared ErrorStringProvider base.
 */
package com.mireto.realtimekit.recording

import com.mireto.realtimekit.errors.ErrorStringProvider

object RecordingErrorUtils : ErrorStringProvider<RecordingError>() {
    const val ERR_CODE_PERMISSION_DENIED = 7000
    const val ERR_CODE_OPERATION_FAILED = 7001
    const val ERR_CODE_NO_REC = 7002
    const val ERR_CODE_INVALID_STATE = 7003

    const val START_EXCEPTION = "Recording start exception."
    const val STOP_EXCEPTION = "Recording stop exception."
    const val RESUME_EXCEPTION = "Recording resume exception."
    const val PAUSE_EXCEPTION = "Recording pause exception."

    /**
     * Maps a code to its default message. Any code outside 7000 to 7003, such as 0 or 7004, gets
     * the generic failure text.
     */
    fun getErrorString(errorCode: Int): String {
        return when (errorCode) {
            ERR_CODE_PERMISSION_DENIED -> "Record permission is not given on preset editor."
            ERR_CODE_OPERATION_FAILED -> "Operation failed on recording."
            ERR_CODE_NO_REC -> "There is no recording in progress."
            ERR_CODE_INVALID_STATE -> "Invalid recording state."
            else -> "Failed to execute operation."
        }
    }

    /**
     * Returns the case name as plain text by matching on the concrete subtype; anything else
     * yields "RecordingError".
     */
    override fun getErrorClassName(error: RecordingError): String {
        return when (error) {
            is RecordingError.RecordingNotFound -> "RecordingNotFound"
            is RecordingError.OperationFailed -> "OperationFailed"
            is RecordingError.PermissionDenied -> "PermissionDenied"
            else -> "RecordingError"
        }
    }
}
