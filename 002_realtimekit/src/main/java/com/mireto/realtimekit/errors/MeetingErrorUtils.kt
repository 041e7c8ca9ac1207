/*
 * Holds the codes and default messages that MeetingError subclasses use, and supplies the class
 * name for the shared errorToString format. Codes run consecutively from 1000 to 1006, one for
 * each subclass. The data part of the string comes from the inherited default, which prints the
 * code and the message.
 */
package com.mireto.realtimekit.errors

internal object MeetingErrorUtils : ErrorStringProvider<MeetingError>() {

    const val ERR_CODE_INVALID_AUTH_TOKEN = 1000
    const val ERR_CODE_MEETING_INIT_FAILED = 1001
    const val ERR_CODE_INVALID_BASE_URL = 1002
    const val ERR_CODE_JOIN_ROOM_FAILED = 1003
    const val ERR_CODE_UNAUTHORISED_PARTICIPANT = 1004
    const val ERR_CODE_INACTIVE_MEETING = 1005
    const val ERR_CODE_UNKNOWN_ERROR = 1006

    const val ERR_DESC_INVALID_AUTH_TOKEN = "Invalid auth token"
    const val ERR_DESC_MEETING_INIT_FAILED = "Failed to initialize meeting"
    const val ERR_DESC_INVALID_BASE_URL = "Invalid base url"
    const val ERR_DESC_JOIN_ROOM_FAILED = "Failed to join room"

    const val ERR_DESC_UNAUTHORISED_PARTICIPANT = "Unauthorised participant. Please check the auth-token."
    const val ERR_DESC_INACTIVE_MEETING = "Meeting is INACTIVE, cannot join."
    const val ERR_DESC_UNKNOWN_ERROR = "Something went wrong"

    /**
     * The names are literal strings, so a new subclass without its own branch here falls to the
     * else case and prints as "MeetingError".
     */
    override fun getErrorClassName(error: MeetingError): String = when (error) {
        is MeetingError.InvalidAuthToken -> "InvalidAuthToken"
        is MeetingError.MeetingInitFailed -> "MeetingInitFailed"
        is MeetingError.InvalidBaseUrl -> "InvalidBaseUrl"
        is MeetingError.JoinRoomFailed -> "JoinRoomFailed"
        is MeetingError.UnauthorisedParticipant -> "UnauthorisedParticipant"
        is MeetingError.InactiveMeeting -> "InactiveMeeting"
        is MeetingError.UnknownError -> "UnknownError"
        else -> "MeetingError"
    }
}
