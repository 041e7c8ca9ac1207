package com.mireto.realtimekit.connectedmeetings

import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.events.ExternalEventListener

/**
 * Listener for connected meetings events.
 */
interface RtkConnectedMeetingsEventListener : ExternalEventListener {
    /**
     * Called when the connected meetings state is updated.
     *
     * @param meetings The current list of connected meetings.
     * @param parentMeeting The parent meeting, or `null`.
     */
    fun onStateUpdate(
        meetings: List<RtkConnectedMeeting>,
        parentMeeting: RtkConnectedMeeting?,
    ) {
        // Default no-op
    }

    /**
     * Called when the SDK starts changing to another meeting.
     *
     * @param meetingId id of the meeting involved in the change.
     */
    fun onChangingMeeting(
        meetingId: String,
    ) {
        // Default no-op
    }

    /**
     * Called after the meeting change attempt completes.
     *
     * @param error Error if meeting change failed, or null on success.
     */
    fun onMeetingChanged(error: MeetingError?) {
        // Default no-op
    }
}
