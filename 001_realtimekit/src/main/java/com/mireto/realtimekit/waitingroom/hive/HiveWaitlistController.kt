/*
 * Keeps a host's local waitlist in step with the server's waiting room and sends accept or reject
 * requests through a socket handler. On construction it starts collecting host events in the given
 * scope and registers a subscriber that holds this controller. Each host event either diffs the
 * local waitlist against a new one or passes the peer id to refreshWaitlistOnPeerJoined. After the
 * room is joined, a participant allowed to accept requests fetches the current waitlist once.
 * Accept and reject calls send only user ids.
 */
package com.mireto.realtimekit.waitingroom.hive

import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.host.IHostController
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.participants.ParticipantController
import com.mireto.realtimekit.participants.RtkRemoteParticipant
import com.mireto.realtimekit.self.RtkSelfParticipant
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketStageStatus
import com.mireto.realtimekit.utils.Result
import com.mireto.realtimekit.waitingroom.BaseWaitlistController
import com.mireto.realtimekit.waitingroom.WaitlistSubscription
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking

internal class HiveWaitlistController(
    private val waitlistHostSocketHandler: WaitlistHostSocketHandler,
    internal val waitlistSubscription: WaitlistSubscription,
    internalEventsEmitter: EventEmitter<InternalEvents>,
    selfParticipant: RtkSelfParticipant,
    scope: CoroutineScope,
    participantController: ParticipantController,
    hostController: IHostController
) : BaseWaitlistController(selfParticipant, scope, participantController, hostController) {

    /**
     * Property initializers and init blocks run in the order they are written, so this subscriber
     * already exists when the init block subscribes it below.
     */
    private val waitlistSubscriber = HiveWaitlistControllerWaitlistSubscriberClosure(
        selfParticipant,
        internalEventsEmitter,
        this
    )

    init {
        waitlistHostSocketHandler.hostEvents
            .onEach { onWaitingRoomHostEvent(it) }
            .launchIn(scope)
        waitlistSubscription.subscribe(waitlistSubscriber)
    }

    override suspend fun prefetchWaitlistIfHost() {
        // Without permission to accept requests, nothing is fetched and the local waitlist stays
        // as it is.
        if (!selfPermissions.host.canAcceptRequests) return

        val waitlist = try {
            waitlistHostSocketHandler.getWaitlistedParticipants()
        } catch (e: Exception) {
            // A failed fetch leaves the local waitlist unchanged.
            RtkLogger.error("WaitlistController::prefetchWaitlistIfHost::failed to get waitlisted participants", e)
            return
        }

        try {
            updateLocalWaitlist(waitlist)
        } catch (e: Exception) {
            RtkLogger.error("WaitlistController::prefetchWaitlistIfHost::failed to get waitlisted participants", e)
        }
    }

    override fun onRoomJoined(
        peers: List<WebSocketMeetingPeerUser>,
        pinnedPeerId: String?,
        stageStatus: WebSocketStageStatus
    ) {
        // The base class handles the join first. The permission check is repeated here so that
        // participants who are not hosts never block on the fetch below.
        super.onRoomJoined(peers, pinnedPeerId, stageStatus)
        if (!selfPermissions.host.canAcceptRequests) return

        // onRoomJoined is not a suspend function, so runBlocking holds the calling thread until
        // the fetch and the local update finish, using the scope's coroutine context.
        runBlocking(scope.coroutineContext) {
            prefetchWaitlistIfHost()
        }
    }

    override suspend fun acceptAllWaitingRequestsInternal(
        waitlist: List<RtkRemoteParticipant>
    ): Result<List<RtkRemoteParticipant>, Exception> {
        RtkLogger.info("WaitlistController::acceptAllWaitingRequestsInternal::")
        val waitlistedUserIds = waitlist.map { it.userId }
        val result = waitlistHostSocketHandler.acceptWaitlistedParticipant(waitlistedUserIds)
        // A failure from the socket handler is returned to the caller as it is.
        if (result is Result.Failure) return result
        // On success the caller's list is returned unchanged, not a list sent back by the server.
        return Result.Success(waitlist)
    }

    override suspend fun rejectAllWaitingRequestsInternal(
        waitlist: List<RtkRemoteParticipant>
    ): Result<List<RtkRemoteParticipant>, Exception> {
        RtkLogger.info("WaitlistController::rejectAllWaitingRequestsInternal::")
        val waitlistedUserIds = waitlist.map { it.userId }
        val result = waitlistHostSocketHandler.rejectWaitlistedParticipant(waitlistedUserIds)
        if (result is Result.Failure) return result
        return Result.Success(waitlist)
    }

    override suspend fun acceptWaitlistedRequestInternal(
        waitlistedParticipant: RtkRemoteParticipant
    ): Result<Unit, Exception> {
        // A single request reuses the batch call with a one-element list of user ids.
        return waitlistHostSocketHandler.acceptWaitlistedParticipant(
            listOf(waitlistedParticipant.userId)
        )
    }

    override suspend fun rejectWaitlistedRequestInternal(
        waitlistedParticipant: RtkRemoteParticipant
    ): Result<Unit, Exception> {
        return waitlistHostSocketHandler.rejectWaitlistedParticipant(
            listOf(waitlistedParticipant.userId)
        )
    }

    private fun onWaitingRoomHostEvent(hostEvent: WaitlistHostEvent) {
        when(hostEvent) {
            is WaitlistHostEvent.WaitlistUpdated -> updateLocalWaitlist(hostEvent.waitlist)
            is WaitlistHostEvent.PeerJoinedMeeting -> refreshWaitlistOnPeerJoined(hostEvent.peerId)
        }
    }

    // Syncs the local waitlist with the given one, matching participants by user id
    private fun updateLocalWaitlist(updatedWaitlist: List<WaitlistedParticipant>) {
        // Both lists are keyed by user id. With duplicate user ids, associateBy keeps the last
        // one. Example: existing users A and B, updated list B and C, so A is removed and C is
        // added. B is left untouched even if its name or picture changed.
        val existingWaitlistMapByUserId = waitlistedParticipants.associateBy { it.userId }
        val updatedWaitlistMapByUserId = updatedWaitlist.associateBy { it.userId }

        val participantsToRemove = existingWaitlistMapByUserId.values
            .filter { !updatedWaitlistMapByUserId.containsKey(it.userId) }
        participantsToRemove.forEach {
            // Removal goes by the local participant id, while additions below are built from the
            // peer id and user id sent by the server.
            removeParticipantFromWaitlist(it.id)
        }

        val participantsToAdd = updatedWaitlistMapByUserId.values
            .filter { !existingWaitlistMapByUserId.containsKey(it.userId) }
        participantsToAdd.forEach {
            addParticipantToWaitlist(
                it.peerId,
                it.userId,
                it.displayName,
                it.picture,
                it.customParticipantId,
                it.presetName
            )
        }
    }
}
