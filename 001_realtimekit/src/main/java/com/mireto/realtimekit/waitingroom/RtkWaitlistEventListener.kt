/*
 * Callback interface for waiting-room changes; every method has an empty default body, so an
 * implementer overrides only the events it cares about.
 */
package com.mireto.realtimekit.waitingroom

import com.mireto.realtimekit.events.ExternalEventListener
import com.mireto.realtimekit.participants.RtkRemoteParticipant

interface RtkWaitlistEventListener : ExternalEventListener {
  fun onWaitListParticipantJoined(participant: RtkRemoteParticipant) {}

  fun onWaitListParticipantAccepted(participant: RtkRemoteParticipant) {}

  fun onWaitListParticipantRejected(participant: RtkRemoteParticipant) {}

  fun onWaitListParticipantClosed(participant: RtkRemoteParticipant) {}
}
