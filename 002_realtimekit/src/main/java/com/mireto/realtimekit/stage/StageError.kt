/*
 * Models stage failures as a sealed set of RtkError values whose codes and messages come from
 * StageErrorUtils; two variants also keep the meeting type or stage status involved, and toString
 * delegates to StageErrorUtils.
 */
package com.mireto.realtimekit.stage

import com.mireto.realtimekit.errors.RtkError
import com.mireto.realtimekit.models.RtkMeetingType

sealed class StageError(
    override val code: Int,
    override val message: String,
) : RtkError {
    class StageDisabledForMeetingType(
        val meetingType: RtkMeetingType,
    ) : StageError(
            StageErrorUtils.ERR_CODE_STAGE_DISABLED_FOR_MEETING_TYPE,
            StageErrorUtils.ERR_MSG_STAGE_DISABLED,
        )

    /**
     * The caller supplies the message, so this one code can pair with any of the permission
     * messages in StageErrorUtils.
     */
    class PermissionDenied(
        errorMessage: String,
    ) : StageError(StageErrorUtils.ERR_CODE_PERMISSION_DENIED, errorMessage)

    object NoRequestToCancel :
        StageError(
            StageErrorUtils.ERR_CODE_NO_REQUEST_TO_CANCEL,
            StageErrorUtils.ERR_MSG_NO_REQUEST_TO_CANCEL,
        )

    class ActionInvalidForStageStatus(
        val stageStatus: StageStatus,
        errorMessage: String,
    ) : StageError(StageErrorUtils.ERR_CODE_ACTION_INVALID_FOR_STAGE_STATUS, errorMessage)

    override fun toString() = StageErrorUtils.errorToString(this)
}
