/*
 * Handles the answer to the self participant's waiting-room request. On accept it records
 * ACCEPTED, emits the accept event and asks to connect to the room node; on reject it records
 * REJECTED and emits the reject event. Either way it unsubscribes itself, so it reacts to only one
 * answer.
 */
package com.mireto.realtimekit.waitingroom.hive

import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.self.RtkSelfParticipant
import com.mireto.realtimekit.waitingroom.WaitListStatus
import com.mireto.realtimekit.waitingroom.WaitlistSubscription

internal class HiveWaitlistControllerWaitlistSubscriberClosure(
    private val selfParticipant: RtkSelfParticipant,
    private val internalEventsEmitter: EventEmitter<InternalEvents>,
    private val controller: HiveWaitlistController,
) : WaitlistSubscription.WaitlistSubscriber {
    override fun onWaitingRequestAccepted() {
        RtkLogger.info("WaitlistController::onWaitingRequestAccepted::")
        // The status is set before any event goes out, so handlers that read it see the new value.
        selfParticipant._waitListStatus = WaitListStatus.ACCEPTED
        internalEventsEmitter.emitEvent { it.onWaitlistEntryAccepted() }
        internalEventsEmitter.emitEvent { it.connectToRoomNode() }
        // Removes this exact instance, so the subscription must hold this same object.
        controller.waitlistSubscription.unsubscribe(this)
    }

    override fun onWaitingRequestRejected() {
        RtkLogger.info("WaitlistController::onWaitingRequestRejected::")
        selfParticipant._waitListStatus = WaitListStatus.REJECTED
        internalEventsEmitter.emitEvent { it.onWaitlistEntryRejected() }
        controller.waitlistSubscription.unsubscribe(this)
    }
}
