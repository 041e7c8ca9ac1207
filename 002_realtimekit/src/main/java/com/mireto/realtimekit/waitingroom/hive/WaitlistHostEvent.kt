/*
 * Models the events a waitlist host receives: an updated list of waitlisted participants, or a
 * peer, by id, joining the meeting.
 */
package com.mireto.realtimekit.waitingroom.hive

internal sealed interface WaitlistHostEvent {
  data class WaitlistUpdated(
    val waitlist: List<WaitlistedParticipant>
  ) : WaitlistHostEvent

  data class PeerJoinedMeeting(val peerId: String) : WaitlistHostEvent
}
