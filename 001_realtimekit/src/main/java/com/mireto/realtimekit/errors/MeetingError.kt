/*
 * Defines a closed set of meeting errors, each pairing a fixed code from 1000 to 1006 with a
 * default message. The private constructor keeps every subclass inside this class, and toString
 * hands formatting to MeetingErrorUtils.
 */
package com.mireto.realtimekit.errors

sealed class MeetingError private constructor(
    override val code: Int,
    override val message: String,
) : RtkError {
    class InvalidAuthToken : MeetingError(1000, "Invalid auth token")
    /**
     * A non-null errorMessage replaces the default text, but the code stays 1001 either way.
     */
    class MeetingInitFailed(errorMessage: String? = null) :
            MeetingError(1001, errorMessage ?: "Failed to initialize meeting")

    class InvalidBaseUrl(errorMessage: String? = null) :
            MeetingError(1002, errorMessage ?: "Invalid base url")

    class JoinRoomFailed(errorMessage: String? = null) :
            MeetingError(1003, errorMessage ?: "Failed to join room")

    class UnauthorisedParticipant :
            MeetingError(1004, "Unauthorised participant. Please check the auth-token.")

    class InactiveMeeting : MeetingError(1005, "Meeting is INACTIVE, cannot join.")

    class UnknownError(errorMessage: String? = null) :
            MeetingError(1006, errorMessage ?: "Something went wrong")

    override fun toString(): String {
        return MeetingErrorUtils.errorToString(error = this)
    }
}
