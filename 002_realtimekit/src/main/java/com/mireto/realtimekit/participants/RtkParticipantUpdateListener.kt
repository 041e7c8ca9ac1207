package com.mireto.realtimekit.participants

import com.mireto.realtimekit.RtkMeetingParticipant

/**
 * A contract to listen for individual participant updates such as video, audio, pin, un-pin, screen
 * share, etc. Each listener provides information on only one scope of participant updates.
 */
interface RtkParticipantUpdateListener {
  /** Participant audio state changed. */
  fun onAudioUpdate(participant: RtkMeetingParticipant, isEnabled: Boolean) {}

  /** Participant video state changed. */
  fun onVideoUpdate(participant: RtkMeetingParticipant, isEnabled: Boolean) {}

  /** Participant was pinned. */
  fun onPinned(participant: RtkMeetingParticipant) {}

  /** Participant was unpinned. */
  fun onUnpinned(participant: RtkMeetingParticipant) {}

  /** Participant screen share state changed. */
  fun onScreenShareUpdate(participant: RtkMeetingParticipant, isEnabled: Boolean) {}

  /** Any update happened with the participant related to either audio, video or screen share */
  fun onUpdate(participant: RtkMeetingParticipant) {}
}
