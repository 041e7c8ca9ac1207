package com.mireto.realtimekit.waitingroom

import com.mireto.realtimekit.events.ExternalEventListener
import com.mireto.realtimekit.participants.RtkRemoteParticipant

/**
 * Listener containing methods for listening to waiting room events
 */
public interface RtkWaitlistEventListener : ExternalEventListener {
    /**
     * When a participant enters the waiting room.
     */
    public fun onWaitListParticipantJoined(participant: RtkRemoteParticipant) {}

    /**
     * When a participant is accepted to leave the waiting room.
     */
    public fun onWaitListParticipantAccepted(participant: RtkRemoteParticipant) {}

    /**
     * When a participant is rejected from the waiting room.
     */
    public fun onWaitListParticipantRejected(participant: RtkRemoteParticipant) {}

    /**
     * When a waitlisted participant is closed.
     */
    public fun onWaitListParticipantClosed(participant: RtkRemoteParticipant) {}
}
