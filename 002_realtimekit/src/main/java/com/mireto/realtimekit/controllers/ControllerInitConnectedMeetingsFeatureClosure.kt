/*
 * Casts the stored receiver to Controller on each call and forwards the meeting id and auth token
 * to switchToConnectedMeeting, returning its result.
 */
package com.mireto.realtimekit.controllers

import com.mireto.realtimekit.errors.MeetingError

// Bound reference to Controller.switchToConnectedMeeting
internal class ControllerInitConnectedMeetingsFeatureClosure(
    private val receiver: Any
) : suspend (String, String) -> MeetingError? {

    override suspend fun invoke(meetingId: String, authToken: String): MeetingError? {
        return (receiver as Controller).switchToConnectedMeeting(meetingId, authToken)
    }
}
