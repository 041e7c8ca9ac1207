package com.mireto.realtimekit.participants

import com.mireto.realtimekit.RtkParticipant
import com.mireto.realtimekit.events.ExternalEventListener

/**
 * A contract to listen for participant join, leave, state change and updates most commonly received
 * from the participants "peers" and "active-peers" collection updates.
 */
interface RtkParticipantsEventListener : ExternalEventListener {
  /** A participant has joined the meeting */
  fun onParticipantJoin(participant: RtkRemoteParticipant) {}

  /** A participant has left the meeting */
  fun onParticipantLeave(participant: RtkRemoteParticipant) {}

  /** Participant audio state changed. */
  fun onAudioUpdate(participant: RtkRemoteParticipant, isEnabled: Boolean) {}

  /** Participant video state changed. */
  fun onVideoUpdate(participant: RtkRemoteParticipant, isEnabled: Boolean) {}

  /** Participant screen share state changed. */
  fun onScreenShareUpdate(participant: RtkRemoteParticipant, isEnabled: Boolean) {}

  /** A participant has been pinned by the server. */
  fun onParticipantPinned(participant: RtkRemoteParticipant) {}

  /** A participant has been un-pinned by the server. */
  fun onParticipantUnpinned(participant: RtkRemoteParticipant) {}

  /**
   * The "active-peers" list has updated and contains all the participants marked active by the
   * server. This list contains the remote participants only.
   */
  fun onActiveParticipantsChanged(active: List<RtkRemoteParticipant>) {}

  /** The active speaker has changed. */
  fun onActiveSpeakerChanged(participant: RtkRemoteParticipant?) {}

  /**
   * Updates related to Participants APIs including peers, active participants, and self state
   * changes.
   */
  fun onUpdate(participants: RtkParticipants) {}

  /**
   * Provides all participants including both remote participants and self. The [peers] object passed
   * in [onUpdate] does not include the self participant.
   */
  fun onAllParticipantsUpdated(allParticipants: List<RtkParticipant>) {}

  /** Any new messages incoming via 'broadcast message' */
  fun onNewBroadcastMessage(
    type: String,
    payload: Map<String, Any?>,
  ) {}
}
