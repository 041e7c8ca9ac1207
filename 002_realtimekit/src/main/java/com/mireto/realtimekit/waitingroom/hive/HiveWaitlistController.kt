/*
 * Keeps the host's copy of the waiting list in step with the server and tracks whether the local
 * participant has been let in. Host events from the socket handler are collected in the given
 * scope and merged into waitlistedParticipants. Hosts that are allowed to accept requests also
 * fetch the full list when the room is joined. Accept and reject calls are sent to the socket
 * handler by user id. A subscriber registered at construction sets the self participant's waitlist
 * status when it is accepted or rejected, emits the matching internal event, and then unsubscribes
 * itself.
 */
package com.mireto.realtimekit.waitingroom.hive

import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.host.IHostController
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.participants.ParticipantController
import com.mireto.realtimekit.participants.RtkRemoteParticipant
import com.mireto.realtimekit.self.RtkSelfParticipant
import com.mireto.realtimekit.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import com.mireto.realtimekit.utils.Result
import com.mireto.realtimekit.waitingroom.BaseWaitlistController
import com.mireto.realtimekit.waitingroom.WaitListStatus
import com.mireto.realtimekit.waitingroom.WaitlistSubscription

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class HiveWaitlistController(
    private val waitlistHostSocketHandler: WaitlistHostSocketHandler,
    private val waitlistSubscription: WaitlistSubscription,
    internalEventsEmitter: EventEmitter<InternalEvents>,
    selfParticipant: RtkSelfParticipant,
    scope: CoroutineScope,
    participantController: ParticipantController,
    hostController: IHostController
) : BaseWaitlistController(
    selfParticipant = selfParticipant,
    scope = scope,
    participantController = participantController,
    hostController = hostController
) {
    /**
     * Handles the local participant's own admission result. Either callback sets the status before
     * emitting, so listeners already see the new value.
     */
    private val waitlistSubscriber
            = object : WaitlistSubscription.WaitlistSubscriber {
                override fun onWaitingRequestAccepted() {
                    RtkLogger.info("WaitlistController::onWaitingRequestAccepted::")
                    selfParticipant._waitListStatus = WaitListStatus.ACCEPTED
                    internalEventsEmitter.emitEvent { it.onWaitlistEntryAccepted() }
                    // Connecting to the room node is requested only on acceptance, and only after
                    // the accepted event has been emitted.
                    internalEventsEmitter.emitEvent { it.connectToRoomNode() }
                    // `this@HiveWaitlistController` is needed because a bare `this` here is the
                    // subscriber object. Passing `this` unsubscribes the subscriber, which also
                    // removes its socket listeners.
                    this@HiveWaitlistController.waitlistSubscription.unsubscribe(this)
                }

                override fun onWaitingRequestRejected() {
                    RtkLogger.info("WaitlistController::onWaitingRequestRejected::")
                    selfParticipant._waitListStatus = WaitListStatus.REJECTED
                    internalEventsEmitter.emitEvent { it.onWaitlistEntryRejected() }
                    this@HiveWaitlistController.waitlistSubscription.unsubscribe(this)
                }
            }

    init {
        // Collection runs in the controller's scope for as long as that scope lives. The Job
        // returned by launchIn is not kept.
        waitlistHostSocketHandler.hostEvents.onEach {
            onWaitingRoomHostEvent(it)
        }.launchIn(scope)

        // Subscribing in init means the self status is tracked from the moment the controller is
        // constructed.
        waitlistSubscription.subscribe(waitlistSubscriber)
    }

    override fun onRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel) {
        super.onRoomJoined(webSocketJoinRoomModel)

        // Participants without permission to accept requests skip the fetch, and their local list
        // is left as it is.
        if (selfPermissions.host.canAcceptRequests) {
            // Blocks the calling thread until the fetch finishes. The list is cleared first, so
            // every fetched entry counts as new in updateLocalWaitlist. If the fetch throws, the
            // list stays empty and the error is only logged.
            runBlocking(scope.coroutineContext) {
                waitlistedParticipants.clear()
                try {
                    val waitlistedParticipants = waitlistHostSocketHandler.getWaitlistedParticipants()
                    updateLocalWaitlist(waitlistedParticipants)
                } catch (e: Exception) {
                    RtkLogger.error("WaitlistController::onRoomJoined::failed to get waitlisted participants", e)
                }
            }
        }
    }

    override suspend fun acceptAllWaitingRequestsInternal(
        waitlist: List<RtkRemoteParticipant>
    ): Result<List<RtkRemoteParticipant>, Exception> {
        RtkLogger.info("WaitlistController::acceptAllWaitingRequestsInternal::")
        // The ids come from the controller's current waitlistedParticipants, not from the
        // `waitlist` argument. A Failure is returned unchanged; otherwise the argument is wrapped
        // in Success.
        val userIds = waitlistedParticipants.map { it.userId }
        val result = waitlistHostSocketHandler.acceptWaitlistedParticipant(userIds)
        if (result is Result.Failure) {
            return result
        }
        return Result.Success(waitlist)
    }

    override suspend fun acceptWaitlistedRequestInternal(
        waitlistedParticipant: RtkRemoteParticipant
    ): Result<Unit, Exception> {
        // A single accept is sent as a one-element list of user ids.
        return waitlistHostSocketHandler.acceptWaitlistedParticipant(listOf(waitlistedParticipant.userId))
    }

    override suspend fun rejectWaitlistedRequestInternal(
        waitlistedParticipant: RtkRemoteParticipant
    ): Result<Unit, Exception> {
        return waitlistHostSocketHandler.rejectWaitlistedParticipant(listOf(waitlistedParticipant.userId))
    }

    private fun onWaitingRoomHostEvent(hostEvent: WaitlistHostEvent) =
            when (hostEvent) {
                is WaitlistHostEvent.WaitlistUpdated -> {
                    updateLocalWaitlist(hostEvent.waitlist)
                }

                is WaitlistHostEvent.PeerJoinedMeeting -> {
                    // refreshWaitlistOnPeerJoined receives only the peer id carried by the event.
                    refreshWaitlistOnPeerJoined(hostEvent.peerId)
                }
            }

    /**
     * Compares the two lists by userId and changes only the difference. For example, existing {a,
     * b} and updated {b, c} removes a and adds c. b is left untouched even if its other fields
     * changed. If a userId appears twice in either list, associateBy keeps the last entry.
     */
    private fun updateLocalWaitlist(updatedWaitlist: List<WaitlistedParticipant>) {
        val existingWaitlistMapByUserId = waitlistedParticipants.associateBy { it.userId }
        val updatedWaitlistMapByUserId = updatedWaitlist.associateBy { it.userId }

        // Remove participants who are no longer in the waitlist
        existingWaitlistMapByUserId.values.filter {
            !updatedWaitlistMapByUserId.containsKey(it.userId)
        }.forEach { removeParticipantFromWaitlist(it.id) }

        // Add participants who are in updated waitlist but not in existing list
        updatedWaitlistMapByUserId.values.filter {
            !existingWaitlistMapByUserId.containsKey(it.userId)
        }.forEach {
            addParticipantToWaitlist(
                participantId = it.peerId,
                userId = it.userId,
                displayName = it.displayName,
                picture = it.picture,
                customParticipantId = it.customParticipantId,
                presetName = it.presetName
            )
        }
    }
}
