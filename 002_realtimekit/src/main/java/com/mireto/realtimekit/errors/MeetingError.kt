/*
 * Defines the fixed set of meeting failures, each pairing a numeric code with a default message
 * held in MeetingErrorUtils. Subclasses that take an errorMessage use it when it is non-null and
 * otherwise fall back to the default description. toString passes formatting to MeetingErrorUtils.
 */
package com.mireto.realtimekit.errors

sealed class MeetingError(
    override val code: Int, override val message: String
) : RtkError {

    class InvalidAuthToken : MeetingError(
        code = MeetingErrorUtils.ERR_CODE_INVALID_AUTH_TOKEN,
        message = MeetingErrorUtils.ERR_DESC_INVALID_AUTH_TOKEN
    )

    /**
     * Omitting the argument or passing null gives the message "Failed to initialize meeting" with
     * code 1001, while any non-null string replaces that message.
     */
    class MeetingInitFailed(errorMessage: String? = null) : MeetingError(
        code = MeetingErrorUtils.ERR_CODE_MEETING_INIT_FAILED,
        message = errorMessage ?: MeetingErrorUtils.ERR_DESC_MEETING_INIT_FAILED
    )

    class InvalidBaseUrl : MeetingError(
        code = MeetingErrorUtils.ERR_CODE_INVALID_BASE_URL,
        message = MeetingErrorUtils.ERR_DESC_INVALID_BASE_URL
    )

    class JoinRoomFailed(errorMessage: String? = null) : MeetingError(
        code = MeetingErrorUtils.ERR_CODE_JOIN_ROOM_FAILED,
        message = errorMessage ?: MeetingErrorUtils.ERR_DESC_JOIN_ROOM_FAILED,
    )

    class UnauthorisedParticipant : MeetingError(
        code = MeetingErrorUtils.ERR_CODE_UNAUTHORISED_PARTICIPANT,
        message = MeetingErrorUtils.ERR_DESC_UNAUTHORISED_PARTICIPANT,
    )

    class InactiveMeeting : MeetingError(
        code = MeetingErrorUtils.ERR_CODE_INACTIVE_MEETING,
        message = MeetingErrorUtils.ERR_DESC_INACTIVE_MEETING,
    )

    class UnknownError(
        errorMessage: String? = null
    ) : MeetingError(
        code = MeetingErrorUtils.ERR_CODE_UNKNOWN_ERROR,
        message = errorMessage ?: MeetingErrorUtils.ERR_DESC_UNKNOWN_ERROR
    )

    /**
     * For example, InvalidBaseUrl().toString() yields "InvalidBaseUrl(code=1002, message=Invalid
     * base url)".
     */
    override fun toString(): String = MeetingErrorUtils.errorToString(this)
}
