package com.mireto.realtimekit.stage

import com.mireto.realtimekit.events.ExternalEventListener
import com.mireto.realtimekit.participants.RtkRemoteParticipant

/**
 * RtkStageEventListener is an interface that provides callbacks corresponding to stage events.
 *
 * Attach instance of this to instance of [RtkStage].
 *
 *  ```
 *  rtkClient.stage.addEventListener(stageEventListener)
 *  ```
 */
interface RtkStageEventListener : ExternalEventListener {
    /**
     * The self participant's stage status has changed.
     *
     * @param oldStatus The previous stage status of the self participant
     * @param newStatus The current stage status of the self participant
     */
    fun onStageStatusUpdated(
        oldStatus: StageStatus,
        newStatus: StageStatus
    ) {
    }

    /**
     * The self participant's access request has been accepted by a host.
     */
    fun onStageAccessRequestAccepted() {}

    /**
     * The self participant's access request has been rejected by a host.
     */
    fun onStageAccessRequestRejected() {}

    /**
     * The self participant has been removed from the stage.
     */
    fun onRemovedFromStage() {}

    /**
     * A peer participant has requested access to the stage.
     *
     * @param participant The participant who requested access
     */
    fun onNewStageAccessRequest(participant: RtkRemoteParticipant) {}

    /**
     * The list of stage access requests has been updated.
     *
     * @param accessRequests Updated list of all stage access requests
     */
    fun onStageAccessRequestsUpdated(accessRequests: List<RtkRemoteParticipant>) {}

    /**
     * A peer participant's stage status has changed.
     *
     * @param participant The participant whose stage status changed
     * @param oldStatus The previous stage status of the participant
     * @param newStatus The current stage status of the participant
     */
    fun onPeerStageStatusUpdated(
        participant: RtkRemoteParticipant,
        oldStatus: StageStatus,
        newStatus: StageStatus
    ) {
    }
}
