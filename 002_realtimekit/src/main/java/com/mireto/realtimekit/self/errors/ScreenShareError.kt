package com.mireto.realtimekit.self.errors

import com.mireto.realtimekit.errors.RtkError
import com.mireto.realtimekit.models.RtkMeetingType

/**
 * Screen share errors use the 2300 range. Codes 2301 and 2302 are not used by any subtype here.
 */
sealed class ScreenShareError private constructor(
    override val code: Int,
    override val message: String
) : RtkError {

    /**
     * User does not have permission to share their screen in the meeting, as per the Preset configuration.
     */
    object PresetPermissionDenied : ScreenShareError(
        code = ScreenShareErrorUtils.ERR_CODE_PRESET_PERMISSION_DENIED,
        message = ScreenShareErrorUtils.ERR_MSG_PRESET_PERMISSION_DENIED,
    )

    /**
     * Screen sharing is not supported in meetings of the given type.
     */
    class UnsupportedForMeetingType(meetingType: RtkMeetingType) : ScreenShareError(
        code = ScreenShareErrorUtils.ERR_CODE_UNSUPPORTED_FOR_MEETING_TYPE,
        message = ScreenShareErrorUtils.getUnsupportedForMeetingTypeMessage(meetingType)
    )

    /**
     * Maximum number of active screen shares has been reached.
     * @param maxAllowedScreenShares The maximum number of screen shares allowed.
     */
    class MaxActiveScreenSharesReached(val maxAllowedScreenShares: Int) : ScreenShareError(
        code = ScreenShareErrorUtils.ERR_CODE_MAX_ACTIVE_SCREENSHARES_REACHED,
        message = ScreenShareErrorUtils.getMaxActiveScreenSharesReachedMessage(maxAllowedScreenShares)
    )

    /**
     * Formats this error through [ScreenShareErrorUtils].
     */
    override fun toString(): String = ScreenShareErrorUtils.errorToString(this)
}
