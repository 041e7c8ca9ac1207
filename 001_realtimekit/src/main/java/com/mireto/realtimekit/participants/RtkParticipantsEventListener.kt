/*
 * Meeting-wide participant callbacks, all defaulting to no-ops. ParticipantController emits them
 * only after self has joined the room, and follows each with onUpdate carrying a fresh
 * RtkParticipants snapshot.
 */
package com.mireto.realtimekit.participants

import com.mireto.realtimekit.RtkParticipant
import com.mireto.realtimekit.events.ExternalEventListener

interface RtkParticipantsEventListener : ExternalEventListener {
    fun onParticipantJoin(participant: RtkRemoteParticipant) {}
    fun onParticipantLeave(participant: RtkRemoteParticipant) {}
    fun onAudioUpdate(participant: RtkRemoteParticipant, isEnabled: Boolean) {}
    fun onVideoUpdate(participant: RtkRemoteParticipant, isEnabled: Boolean) {}
    fun onScreenShareUpdate(participant: RtkRemoteParticipant, isEnabled: Boolean) {}
    fun onParticipantPinned(participant: RtkRemoteParticipant) {}
    fun onParticipantUnpinned(participant: RtkRemoteParticipant) {}
    /**
     * ParticipantController passes the active list with duplicate ids removed.
     */
    fun onActiveParticipantsChanged(active: List<RtkRemoteParticipant>) {}
    /**
     * A null participant means nobody is currently speaking.
     */
    fun onActiveSpeakerChanged(participant: RtkRemoteParticipant?) {}
    fun onAllParticipantsUpdated(allParticipants: List<RtkParticipant>) {}
    fun onNewBroadcastMessage(type: String, payload: Map<String, Any>) {}
    fun onUpdate(participants: RtkParticipants) {}
}
