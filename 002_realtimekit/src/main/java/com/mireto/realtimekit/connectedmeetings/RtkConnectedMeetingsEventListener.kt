package com.mireto.realtimekit.connectedmeetings

import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.events.ExternalEventListener

/**
 * Event listener for connected meetings events and related lifecycle changes.
 */
public interface RtkConnectedMeetingsEventListener : ExternalEventListener {
  /** Called when connected meetings state changes. */
  public fun onStateUpdate(
    meetings: List<RtkConnectedMeeting>,
    parentMeeting: RtkConnectedMeeting?,
  ) {}

  /** Called when a meeting transition starts. */
  public fun onChangingMeeting(meetingId: String) {}

  /** Called when a meeting transition completes or fails. */
  public fun onMeetingChanged(error: MeetingError?) {}
}
