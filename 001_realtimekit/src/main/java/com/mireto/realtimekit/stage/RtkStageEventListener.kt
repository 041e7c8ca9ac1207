package com.mireto.realtimekit.stage

import com.mireto.realtimekit.events.ExternalEventListener
import com.mireto.realtimekit.participants.RtkRemoteParticipant

/**
 * Event listener to listen for Stage ([RtkStage]) events.
 * */
interface RtkStageEventListener : ExternalEventListener {
    /**
     * Self Stage status update events.
     *
     * @param oldStatus The previous stage status.
     * @param newStatus The new updated stage status.
     */
    fun onStageStatusUpdated(oldStatus: StageStatus, newStatus: StageStatus) {}

    /**
     * Peer has accepted your Stage request.
     */
    fun onStageAccessRequestAccepted() {}

    /**
     * Peer has rejected your Stage request.
     */
    fun onStageAccessRequestRejected() {}

    /**
     * Self has been removed from stage.
     */
    fun onRemovedFromStage() {}

    /**
     * New stage access request.
     *
     * @param participant The remote participant who requested stage access.
     */
    fun onNewStageAccessRequest(participant: RtkRemoteParticipant) {}

    /**
     * Pending stage access list updated.
     *
     * @param accessRequests An updated list of all the pending access request as of now.
     */
    fun onStageAccessRequestsUpdated(accessRequests: List<RtkRemoteParticipant>) {}

    /**
     * Fired when a remote participant's stage status updates.
     *
     * @param participant The remote participant whose stage status updated.
     * @param oldStatus The previous stage status.
     * @param newStatus The new updated stage status.
     */
    fun onPeerStageStatusUpdated(participant: RtkRemoteParticipant, oldStatus: StageStatus, newStatus: StageStatus) {}
}
