/*
 * Per-participant callbacks with empty defaults, so implementers override only what they need.
 * ParticipantController delivers them on its main scope, keyed by participant id.
 */
package com.mireto.realtimekit.participants

import com.mireto.realtimekit.RtkMeetingParticipant

interface RtkParticipantUpdateListener {
    fun onAudioUpdate(participant: RtkMeetingParticipant, isEnabled: Boolean) {}
    fun onVideoUpdate(participant: RtkMeetingParticipant, isEnabled: Boolean) {}
    fun onPinned(participant: RtkMeetingParticipant) {}
    fun onUnpinned(participant: RtkMeetingParticipant) {}
    fun onScreenShareUpdate(participant: RtkMeetingParticipant, isEnabled: Boolean) {}
    fun onUpdate(participant: RtkMeetingParticipant) {}
}
