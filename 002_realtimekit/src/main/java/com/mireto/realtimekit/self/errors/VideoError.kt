package com.mireto.realtimekit.self.errors

import com.mireto.realtimekit.errors.RtkError
import com.mireto.realtimekit.models.RtkMeetingType

/**
 * Video errors use codes 2200 to 2203. Unlike the audio errors, the permission errors are classes,
 * so each failure creates a new instance, and equality checks do not match them against each
 * other.
 */
sealed class VideoError private constructor(
    override val code: Int,
    override val message: String
) : RtkError {

    /**
     * User does not have permission to share video in the meeting, as per the Preset configuration.
     */
    class PresetPermissionDenied : VideoError(
        code = 2200,
        message = VideoErrorUtils.ERR_MSG_PRESET_PERMISSION_DENIED,
    )

    /**
     * Device Camera permission not granted
     */
    class DevicePermissionDenied : VideoError(
        code = 2201,
        message = VideoErrorUtils.ERR_MSG_DEVICE_PERMISSION_DENIED,
    )

    /**
     * Video operation failed.
     * Pass [errorMessage] to provide additional context about the failure.
     * Default message is used when [errorMessage] is not provided.
     */
    class VideoOperationFailed(errorMessage: String? = null) : VideoError(
        code = 2202,
        message = errorMessage ?: VideoErrorUtils.ERR_MSG_VIDEO_OPERATION_FAILED
    )

    /**
     * Video sharing is not supported in meetings of the given type.
     */
    class UnsupportedForMeetingType(meetingType: RtkMeetingType) : VideoError(
        code = VideoErrorUtils.ERR_CODE_UNSUPPORTED_FOR_MEETING_TYPE,
        message = VideoErrorUtils.getUnsupportedForMeetingTypeMessage(meetingType)
    )

    /**
     * Formats this error through [VideoErrorUtils].
     */
    override fun toString(): String = VideoErrorUtils.errorToString(this)
}
