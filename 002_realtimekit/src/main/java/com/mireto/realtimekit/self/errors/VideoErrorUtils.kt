/*
 * Holds the codes, default messages and a message builder for VideoError and names its subclasses
 * for ErrorStringProvider; VideoError's toString hands itself to this object's errorToString.
 */
package com.mireto.realtimekit.self.errors

import com.mireto.realtimekit.errors.ErrorStringProvider
import com.mireto.realtimekit.models.RtkMeetingType

/**
 * Video Error Constants
 */
object VideoErrorUtils : ErrorStringProvider<VideoError>() {

    // --------------------------------
    // User Correctable errors
    // --------------------------------

    const val ERR_CODE_PRESET_PERMISSION_DENIED = 2200
    /**
     * VideoError passes the literals 2200 to 2202 itself and reads only the meeting-type code from
     * here, so these values must be kept equal by hand.
     */
    const val ERR_CODE_DEVICE_PERMISSION_DENIED = 2201

    // --------------------------------
    // System/Internal errors
    // --------------------------------

    const val ERR_CODE_VIDEO_OPERATION_FAILED = 2202

    // --------------------------------
    // Design-time errors
    // --------------------------------

    const val ERR_CODE_UNSUPPORTED_FOR_MEETING_TYPE = 2203

    // --------------------------------
    // Error Messages
    // --------------------------------

    const val ERR_MSG_PRESET_PERMISSION_DENIED = "User does not have permission to share video in the meeting."
    const val ERR_MSG_DEVICE_PERMISSION_DENIED = "Camera access is denied. Please request permission to use the camera."
    /**
     * Applied only when VideoOperationFailed receives a null errorMessage.
     */
    const val ERR_MSG_VIDEO_OPERATION_FAILED = "Video operation failed. Please try again. If the issue persists, contact support."

    // --------------------------------
    // Helper Functions
    // --------------------------------

    fun getUnsupportedForMeetingTypeMessage(meetingType: RtkMeetingType): String {
        // The meeting type enters through its string form, built once when
        // UnsupportedForMeetingType is constructed.
        return "Cannot share video in an $meetingType type meeting. Please use a Preset that supports video sharing."
    }

    override fun getErrorClassName(error: VideoError): String {
        // Both permission errors are classes created anew each time, so they are told apart by
        // type checks rather than by equality.
        return when (error) {
            is VideoError.PresetPermissionDenied -> "PresetPermissionDenied"
            is VideoError.DevicePermissionDenied -> "DevicePermissionDenied"
            is VideoError.VideoOperationFailed -> "VideoOperationFailed"
            is VideoError.UnsupportedForMeetingType -> "UnsupportedForMeetingType"
            else -> "VideoError"
        }
    }
}
