/*
 * Keeps the local list of participants waiting to be admitted and turns accept and reject actions
 * into list changes and listener events. Each public accept or reject method checks the host
 * permission, hands the request to an abstract Internal method that subclasses supply, and changes
 * the list and emits events only when that method succeeds. Subclasses report server-side changes
 * through the protected add, remove and refresh helpers. Every event sent through emitEvent here
 * also gives the participant controller's listeners a new RtkParticipants object, so both listener
 * sets hear of each change.
 */
package com.mireto.realtimekit.waitingroom

import com.mireto.realtimekit.ParticipantFlags
import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.host.IHostController
import com.mireto.realtimekit.network.info.SelfPermissions
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.participants.ParticipantController
import com.mireto.realtimekit.participants.RtkParticipants
import com.mireto.realtimekit.participants.RtkParticipantsEventListener
import com.mireto.realtimekit.participants.RtkRemoteParticipant
import com.mireto.realtimekit.self.RtkSelfParticipant
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketStageStatus
import com.mireto.realtimekit.utils.Result
import kotlinx.coroutines.CoroutineScope

internal abstract class BaseWaitlistController(
    protected val selfParticipant: RtkSelfParticipant,
    protected val scope: CoroutineScope,
    private val participantController: ParticipantController,
    private val hostController: IHostController
) : EventEmitter<RtkWaitlistEventListener>(), IWaitlistController, InternalEvents {
    /**
     * Ids stay unique, because addParticipantToWaitlist is the only method here that adds to this
     * list, and it skips an id that is already present.
     */
    override val waitlistedParticipants: ArrayList<RtkRemoteParticipant> = arrayListOf()
    /**
     * Taken from selfParticipant once, at construction. Every permission check below reads
     * host.canAcceptRequests through this reference.
     */
    protected val selfPermissions: SelfPermissions = selfParticipant.permissions

    override suspend fun acceptAllWaitingRequests() {
        // The permission check runs before the empty check, so a caller without permission gets
        // the warning even when nobody is waiting.
        if (!selfPermissions.host.canAcceptRequests) {
            RtkLogger.warn("WaitlistController::acceptAllWaitingRequests::self cannot accept requests")
            return
        } else if (waitlistedParticipants.isEmpty()) {
            RtkLogger.info("WaitlistController::acceptAllWaitingRequests::waiting room empty")
            return
        }

        // The subclass gets this snapshot, so it works on a fixed list even if the live list
        // changes while the call is suspended.
        val participants = waitlistedParticipants.toList() // shallow copy
        when (val result = acceptAllWaitingRequestsInternal(participants)) {
            is Result.Success -> {
                // Only the participants the subclass returns are removed. For example, with three
                // waiting and two returned, one stays waitlisted and two accepted events fire.
                waitlistedParticipants.removeAll(result.value)
                result.value.forEach { participant ->
                    emitEvent { onWaitListParticipantAccepted(participant) }
                }
            }
            is Result.Failure -> {
                // On failure the list is left unchanged and no event is emitted.
                RtkLogger.error(
                    "WaitlistController::acceptAllWaitingRequests",
                    result.value
                )
            }
        }
    }

    /**
     * Returns the participants that were actually accepted. The caller removes exactly these from
     * the list and emits one event for each.
     */
    protected abstract suspend fun acceptAllWaitingRequestsInternal(
        waitlist: List<RtkRemoteParticipant>
    ): Result<List<RtkRemoteParticipant>, Exception>

    override suspend fun rejectAllWaitingRequests() {
        // Rejection is gated by the same canAcceptRequests flag as acceptance.
        if (!selfPermissions.host.canAcceptRequests) {
            RtkLogger.warn("WaitlistController::rejectAllWaitingRequests::self cannot reject requests")
            return
        } else if (waitlistedParticipants.isEmpty()) {
            RtkLogger.info("WaitlistController::rejectAllWaitingRequests::waiting room empty")
            return
        }

        val participants = waitlistedParticipants.toList() // shallow copy
        when (val result = rejectAllWaitingRequestsInternal(participants)) {
            is Result.Success -> {
                // As with accept-all, participants not in the returned list stay waitlisted, and
                // each returned one gets a rejected event.
                waitlistedParticipants.removeAll(result.value)
                result.value.forEach { participant ->
                    emitEvent { onWaitListParticipantRejected(participant) }
                }
            }
            is Result.Failure -> {
                RtkLogger.error(
                    "WaitlistController::rejectAllWaitingRequests",
                    result.value
                )
            }
        }
    }

    protected abstract suspend fun rejectAllWaitingRequestsInternal(
        waitlist: List<RtkRemoteParticipant>
    ): Result<List<RtkRemoteParticipant>, Exception>

    override suspend fun acceptWaitlistedRequest(realtimeKitRemoteParticipant: RtkRemoteParticipant) {
        if (!selfPermissions.host.canAcceptRequests) {
            RtkLogger.warn("WaitlistController::acceptWaitlistedRequest::self cannot accept request")
            return
        }
        // Membership in the list is not checked first. If the participant is absent, remove does
        // nothing, but the accepted event is still emitted once the Internal call succeeds.
        when (val result = acceptWaitlistedRequestInternal(realtimeKitRemoteParticipant)) {
            is Result.Success -> {
                waitlistedParticipants.remove(realtimeKitRemoteParticipant)
                emitEvent { onWaitListParticipantAccepted(realtimeKitRemoteParticipant) }
            }
            is Result.Failure -> {
                RtkLogger.error(
                    "WaitlistController::acceptWaitlistedRequest::failed for ${realtimeKitRemoteParticipant.id}",
                    result.value
                )
            }
        }
    }

    protected abstract suspend fun acceptWaitlistedRequestInternal(
        waitlistedParticipant: RtkRemoteParticipant
    ): Result<Unit, Exception>

    override suspend fun rejectWaitlistedRequest(realtimeKitRemoteParticipant: RtkRemoteParticipant) {
        if (!selfPermissions.host.canAcceptRequests) {
            RtkLogger.warn("WaitlistController::rejectWaitlistedRequest::self cannot reject request")
            return
        }
        // Same flow as acceptWaitlistedRequest: the list changes and the event fires only on
        // success, and a failure is only logged.
        when (val result = rejectWaitlistedRequestInternal(realtimeKitRemoteParticipant)) {
            is Result.Success -> {
                waitlistedParticipants.remove(realtimeKitRemoteParticipant)
                emitEvent { onWaitListParticipantRejected(realtimeKitRemoteParticipant) }
            }
            is Result.Failure -> {
                RtkLogger.error(
                    "WaitlistController::rejectWaitlistedRequest::failed for ${realtimeKitRemoteParticipant.id}",
                    result.value
                )
            }
        }
    }

    protected abstract suspend fun rejectWaitlistedRequestInternal(
        waitlistedParticipant: RtkRemoteParticipant
    ): Result<Unit, Exception>

    /**
     * Each call builds a new RtkParticipants from the two controllers and this waitlist controller
     * and passes it to onUpdate, after the waitlist listeners have been notified.
     */
    override fun emitEvent(event: RtkWaitlistEventListener.() -> Unit) {
        super.emitEvent(event)

        participantController.emitEvent {
            it.onUpdate(
                RtkParticipants(
                    participantController,
                    hostController,
                    this@BaseWaitlistController
                )
            )
        }
    }

    protected fun addParticipantToWaitlist(
        id: String,
        userId: String,
        displayName: String,
        picture: String?,
        customParticipantId: String?,
        presetName: String?
    ) {
        // A missing preset name becomes an empty string. The flags are all false, and the
        // permissions passed in are self's host permissions.
        val participant = RtkRemoteParticipant(
            id,
            userId,
            displayName,
            picture,
            false,
            customParticipantId,
            ParticipantFlags(false, false, false),
            presetName.orEmpty(),
            selfPermissions.host,
            participantController,
            hostController
        )

        // A duplicate id is dropped silently, with no event, so the first entry for that id is
        // kept.
        val isAlreadyWatilisted = waitlistedParticipants.any { it.id == participant.id }
        if (!isAlreadyWatilisted) {
            waitlistedParticipants.add(participant)
            emitEvent {
                onWaitListParticipantJoined(participant)
            }
        }
    }

    protected fun removeParticipantFromWaitlist(
        peerId: String
    ) {
        // An unknown peerId is ignored. A known one is removed and reported as closed, not as
        // rejected.
        waitlistedParticipants.firstOrNull { it.id == peerId }?.let { participant ->
            waitlistedParticipants.remove(participant)
            emitEvent {
                onWaitListParticipantClosed(participant)
            }
        }
    }

    /**
     * A waitlisted peer that joins is taken off the list and reported as accepted rather than
     * closed. This keeps the list in step when admission happens elsewhere, and an id not in the
     * list is ignored.
     */
    protected fun refreshWaitlistOnPeerJoined(peerId: String) {
        waitlistedParticipants.firstOrNull { it.id == peerId }?.let { participant ->
            waitlistedParticipants.remove(participant)
            emitEvent {
                onWaitListParticipantAccepted(participant)
            }
        }
    }
}
