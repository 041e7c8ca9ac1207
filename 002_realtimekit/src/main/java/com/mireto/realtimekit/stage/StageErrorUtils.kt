/*
 * Holds the codes and message texts that StageError uses, and supplies the class name and data
 * string that ErrorStringProvider uses when printing a StageError; the request, join, grant, deny
 * and kick permission messages all share code 8001.
 */
package com.mireto.realtimekit.stage

import com.mireto.realtimekit.errors.ErrorStringProvider

internal object StageErrorUtils : ErrorStringProvider<StageError>() {
    const val ERR_CODE_STAGE_DISABLED_FOR_MEETING_TYPE = 8000
    const val ERR_MSG_STAGE_DISABLED = "Stage is disabled for this meeting type. Please use a WEBINAR or LIVESTREAM meeting"

    const val ERR_CODE_PERMISSION_DENIED = 8001
    const val ERR_MSG_REQUEST_PERMISSION_DENIED = "User does not have permission to request stage access. Please allow it in the user's preset."
    const val ERR_MSG_JOIN_PERMISSION_DENIED = "Stage access denied. Ensure the user is allowed in their preset or granted access by a host."
    const val ERR_MSG_GRANT_ACCESS_PERMISSION_DENIED = "User does not have host permission to grant stage access. Please enable it their preset."
    const val ERR_MSG_DENY_ACCESS_PERMISSION_DENIED = "User does not have host permission to deny stage access. Please enable it their preset."
    const val ERR_MSG_KICK_PERMISSION_DENIED = "User does not have host permission to kick users off the stage. Please enable it in their preset."

    const val ERR_CODE_NO_REQUEST_TO_CANCEL = 8003
    const val ERR_MSG_NO_REQUEST_TO_CANCEL = "User has not requested stage access."

    const val ERR_CODE_ACTION_INVALID_FOR_STAGE_STATUS = 8004

    /**
     * Builds the message from the enum's default toString; for example, ON_STAGE gives "Request
     * access is not allowed when the user is already ON_STAGE."
     */
    fun getRequestAccessInvalidErrorMessage(stageStatus: StageStatus) =
        "Request access is not allowed when the user is already $stageStatus."

    fun getLeaveInvalidErrorMessage(stageStatus: StageStatus) =
        "Cannot leave stage when the user is already $stageStatus."

    /**
     * The when is exhaustive over the sealed class, so adding a StageError variant fails to
     * compile until it is named here.
     */
    override fun getErrorClassName(error: StageError) =
        when (error) {
            is StageError.ActionInvalidForStageStatus -> "ActionInvalidForStageStatus"
            is StageError.PermissionDenied -> "PermissionDenied"
            is StageError.StageDisabledForMeetingType -> "StageDisabledForMeetingType"
            is StageError.NoRequestToCancel -> "NoRequestToCancel"
        }

    /**
     * Appends the variant's extra field to the base data string from ErrorStringProvider; variants
     * without an extra field return the base string unchanged.
     */
    override fun getErrorDataString(error: StageError) =
        when (error) {
            is StageError.ActionInvalidForStageStatus -> {
                "${super.getErrorDataString(error)}, stageStatus=${error.stageStatus}"
            }
            is StageError.StageDisabledForMeetingType -> {
                "${super.getErrorDataString(error)}, meetingType=${error.meetingType}"
            }
            else -> super.getErrorDataString(error)
        }
}
