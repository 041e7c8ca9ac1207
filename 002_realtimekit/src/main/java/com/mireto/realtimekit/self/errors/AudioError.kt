package com.mireto.realtimekit.self.errors

import com.mireto.realtimekit.errors.RtkError

/**
 * Audio errors use codes 2100 to 2102, matching the constants in AudioErrorUtils. The private
 * constructor keeps every subtype inside this class, so the when in getErrorClassName can list
 * each one by name.
 */
sealed class AudioError private constructor(
    override val code: Int,
    override val message: String
) : RtkError {

    /**
     * User does not have permission to share audio in the meeting.
     */
    object PresetPermissionDenied : AudioError(
        code = 2100,
        message = AudioErrorUtils.ERR_MSG_PRESET_PERMISSION_DENIED
    )

    /**
     * Device microphone permission not granted
     */
    object DevicePermissionDenied : AudioError(
        code = 2101,
        message = AudioErrorUtils.ERR_MSG_DEVICE_PERMISSION_DENIED
    )

    /**
     * Audio operation failed.
     * Pass [errorMessage] to provide additional context about the failure.
     * Default message is used when [errorMessage] is not provided.
     */
    class AudioOperationFailed(errorMessage: String? = null) : AudioError(
        code = 2102,
        message = errorMessage ?: AudioErrorUtils.ERR_MSG_AUDIO_OPERATION_FAILED
    )

    /**
     * Builds the string from getErrorClassName, so the printed name comes from that mapping and
     * not from the runtime class.
     */
    override fun toString(): String = AudioErrorUtils.errorToString(this)
}
