package com.mireto.realtimekit.waitingroom

import com.mireto.realtimekit.participants.RtkRemoteParticipant

/**
 * Interface for performing actions on waitlisted participants.
 */
public interface IWaitlistController {
    /**
     * List of waitlisted participants.
     */
    public fun getWaitlistedParticipants(): List<RtkRemoteParticipant>

    /**
     * Called if you want to accept a waitlisted request.
     */
    public suspend fun acceptWaitlistedRequest(realtimeKitRemoteParticipant: RtkRemoteParticipant)

    /**
     * Called if you want to reject a waitlisted request.
     */
    public suspend fun rejectWaitlistedRequest(realtimeKitRemoteParticipant: RtkRemoteParticipant)

    /**
     * Called if you want to accept all waitlisted requests.
     */
    public suspend fun acceptAllWaitingRequests()
}
