/*
 * Defines the codes, a fixed message and message builders for ScreenShareError, whose subclasses
 * read these constants in their constructors, and names each subclass for ErrorStringProvider.
 */
package com.mireto.realtimekit.self.errors

import com.mireto.realtimekit.errors.ErrorStringProvider
import com.mireto.realtimekit.models.RtkMeetingType

/**
 * Screen Share Error Constants
 */
object ScreenShareErrorUtils : ErrorStringProvider<ScreenShareError>() {

    // --------------------------------
    // User Correctable errors
    // --------------------------------

    const val ERR_CODE_PRESET_PERMISSION_DENIED = 2300
    /**
     * ScreenShareError reads these codes directly, so changing a value here changes the code every
     * matching error reports.
     */
    const val ERR_CODE_MAX_ACTIVE_SCREENSHARES_REACHED = 2303

    // --------------------------------
    // Design-time errors
    // --------------------------------

    const val ERR_CODE_UNSUPPORTED_FOR_MEETING_TYPE = 2304

    // --------------------------------
    // Error Messages
    // --------------------------------

    const val ERR_MSG_PRESET_PERMISSION_DENIED = "User does not have permission to share their screen in the meeting."

    // --------------------------------
    // Helper Functions
    // --------------------------------

    fun getUnsupportedForMeetingTypeMessage(meetingType: RtkMeetingType): String {
        // The meeting type enters through its string form, and UnsupportedForMeetingType builds
        // this message once, when it is constructed.
        return "Cannot share screen in an $meetingType type meeting. Please use a Preset that supports screen sharing."
    }

    fun getMaxActiveScreenSharesReachedMessage(maxAllowedScreenShares: Int): String {
        // For example, 3 gives "...maximum limit of 3 active screen shares has been reached."; the
        // Int is inserted unchecked, zero or negative included.
        return "Cannot start screen sharing. The maximum limit of $maxAllowedScreenShares active screen shares has been reached."
    }

    override fun getErrorClassName(error: ScreenShareError): String {
        return when (error) {
            // PresetPermissionDenied is a singleton object, so an equality match finds it, while
            // the two classes need type checks.
            ScreenShareError.PresetPermissionDenied -> "PresetPermissionDenied"
            is ScreenShareError.UnsupportedForMeetingType -> "UnsupportedForMeetingType"
            is ScreenShareError.MaxActiveScreenSharesReached -> "MaxActiveScreenSharesReached"
            else -> "ScreenShareError"
        }
    }
}
