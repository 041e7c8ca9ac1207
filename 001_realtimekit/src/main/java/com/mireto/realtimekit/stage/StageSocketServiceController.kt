/*
 * Tracks the local user's stage status and handles stage access requests for webinar and
 * livestream meetings over a socket service. Outbound actions (request, grant, deny, join, leave,
 * kick, cancel) send encoded messages through socketService and then, for the local user's own
 * actions, update self status. Inbound events reach handleStageSocketEvent through the subscribed
 * listener, which decodes each payload, updates self or peer status and emits stage events. The
 * state the methods share is self._stageStatus and the stageRequests list, which is rebuilt in
 * full from each request snapshot. setupEvents must run before events arrive, and onRoomJoined
 * seeds the initial self status.
 */
package com.mireto.realtimekit.stage

import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.media.IRoomNodeController
import com.mireto.realtimekit.media.IRtkCommonMediaUtils
import com.mireto.realtimekit.media.MediaPermission
import com.mireto.realtimekit.models.RtkMeetingType
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.participants.ParticipantController
import com.mireto.realtimekit.participants.RtkRemoteParticipant
import com.mireto.realtimekit.self.RtkSelfParticipant
import com.mireto.realtimekit.self.SelfController
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketStageStatus
import com.mireto.realtimekit.socket.socketservice.RoomSocketEvent
import com.mireto.realtimekit.socket.socketservice.SocketService
import com.mireto.realtimekit.utils.ReadHeavyMutableList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

import socket.livestreaming.DenyStageAccessRequest
import socket.livestreaming.GetStageRequestsResponse
import socket.livestreaming.GrantStageAccessRequest
import socket.livestreaming.LeaveStageRequest
import socket.livestreaming.StageRequest
import socket.room.Peer
import socket.room.PeerStatusUpdate
import socket.room.RoomPeersInfoResponse
import socket.room.StageType

/**
 * Implements the stage controller on top of SocketService, with meetingType choosing between the
 * webinar path (status change plus producer creation) and the livestream path (joining or leaving
 * the media room).
 */
internal class StageSocketServiceController(
    scope: CoroutineScope,
    private val socketService: SocketService,
    private val participantController: ParticipantController,
    private val selfController: SelfController,
    private val mediaUtils: IRtkCommonMediaUtils,
    private val internalEventsEmitter: EventEmitter<InternalEvents>,
    private val meetingType: RtkMeetingType,
    private val roomNodeController: IRoomNodeController,
) : BaseStageController(selfController.self, scope) {
    /**
     * Read from selfController on every access rather than cached, so each check sees the current
     * self object and its current permissions.
     */
    private val self: RtkSelfParticipant
        get() = selfController.self

    /**
     * Pending stage requesters, resolved to joined participants and cleared and refilled only by
     * refreshAccessRequests.
     */
    private val stageRequests = ReadHeavyMutableList<RtkRemoteParticipant>()

    /**
     * Returns a snapshot from toSafeList, not the live list.
     */
    override val accessRequests: List<RtkRemoteParticipant>
        get() = stageRequests.toSafeList()

    /**
     * Gates grant, deny, kick and the initial request fetch; subscriptions and inbound request
     * handling check host.canAcceptRequests instead.
     */
    private val canAcceptRequests: Boolean
        get() = self.permissions.host.canAcceptStageRequests

    override val viewers: List<RtkRemoteParticipant>
        get() = when (meetingType) {
            RtkMeetingType.WEBINAR -> participantController.joinedParticipants
                .filter { it.stageStatus != StageStatus.ON_STAGE }

            else -> emptyList()
        }

    /**
     * Permissions are checked once here, so GET_STAGE_REQUESTS is only subscribed if the host flag
     * is set at setup time.
     */
    override fun setupEvents() {
        RtkLogger.info("StageController.using socket-service stage")
        socketService.subscribe(RoomSocketEvent.PEER_STAGE_STATUS_UPDATE.id, socketEventListener)
        if (self.permissions.host.canAcceptRequests) {
            socketService.subscribe(RoomSocketEvent.GET_STAGE_REQUESTS.id, socketEventListener)
        }
        socketService.subscribe(RoomSocketEvent.GET_STAGE_PEERS.id, socketEventListener)
        socketService.subscribe(RoomSocketEvent.GRANT_STAGE_REQUEST.id, socketEventListener)
        socketService.subscribe(RoomSocketEvent.DENY_STAGE_REQUEST.id, socketEventListener)
    }

    override fun onRoomJoined(peers: List<WebSocketMeetingPeerUser>, pinnedPeerId: String?, stageStatus: WebSocketStageStatus) {
        RtkLogger.info("StageController.onRoomJoined")

        // forceUpdate makes listeners get an initial event even when the server status equals the
        // current one, for example OFF_STAGE to OFF_STAGE.
        val selfInitialStageStatus = StageStatus.fromWebsocketStageStatus(stageStatus)

        updateSelfStageStatusAndEmit(
            stageStatus = selfInitialStageStatus,
            forceUpdate = true,
        )

        if (canAcceptRequests) {
            // Blocks the calling thread, under the scope's context, until the request fetch and
            // decode finish.
            runBlocking(scope.coroutineContext) {
                val socketResponse = try {
                    socketService.request(RoomSocketEvent.GET_STAGE_REQUESTS.id, null)
                } catch (e: Exception) {
                    RtkLogger.warn("StageController.onRoomJoined::failed to get stage requests", e)
                    // A failed request leaves stageRequests untouched, while a null or undecodable
                    // response below falls back to an empty list and clears it.
                    return@runBlocking
                }
                val response = if (socketResponse != null) {
                    try {
                        GetStageRequestsResponse.ADAPTER.decode(socketResponse)
                    } catch (e: Exception) {
                        RtkLogger.warn("StageController.onRoomJoined::failed to decode GetStageRequestsResponse")
                        GetStageRequestsResponse(stage_requests = emptyList())
                    }
                } else {
                    GetStageRequestsResponse(stage_requests = emptyList())
                }
                refreshAccessRequests(response.stage_requests)
                // Emits only when there are pending requests; the GET_STAGE_REQUESTS event path
                // emits even for an empty list.
                if (accessRequests.isNotEmpty()) {
                    emitEvent { it.onStageAccessRequestsUpdated(accessRequests) }
                }
            }
        }
    }

    override suspend fun requestAccess() {
        RtkLogger.info("StageController.requestAccess")
        // With ALLOWED stage access, no request is sent and self moves straight to
        // ACCEPTED_TO_JOIN_STAGE locally.
        if (self.permissions.miscellaneous.stageAccess == MediaPermission.ALLOWED) {
            updateSelfStageStatusAndEmit(StageStatus.ACCEPTED_TO_JOIN_STAGE)
            return
        }

        try {
            socketService.send(RoomSocketEvent.REQUEST_STAGE_ACCESS.id, null)
            // Status changes only after send returns; if send throws, the status stays as it was.
            updateSelfStageStatusAndEmit(StageStatus.REQUESTED_TO_JOIN_STAGE)
        } catch (e: Exception) {
            RtkLogger.error("StageController.requestAccess::socket request failed", e)
        }
    }

    override suspend fun denyAccess(userIds: List<String>) {
        RtkLogger.info("StageController.denyAccess")
        if (canAcceptRequests) {
            // An empty list returns before sending, without logging.
            if (userIds.isEmpty()) return

            try {
                val bytes = DenyStageAccessRequest(user_ids = userIds).encode()
                socketService.send(RoomSocketEvent.DENY_STAGE_REQUEST.id, bytes)
            } catch (e: Exception) {
                RtkLogger.error("StageController.denyAccess::socket request failed", e)
            }
        } else {
            RtkLogger.error("StageController.unauthorized_rejectRequest")
        }
    }

    override suspend fun grantAccess(userIds: List<String>) {
        RtkLogger.info("StageController.grantAccess")
        if (canAcceptRequests) {
            if (userIds.isEmpty()) return

            try {
                // The local status is not changed; granted peers' new statuses arrive later as
                // PEER_STAGE_STATUS_UPDATE events.
                val bytes = GrantStageAccessRequest(user_ids = userIds).encode()
                socketService.send(RoomSocketEvent.GRANT_STAGE_REQUEST.id, bytes)
            } catch (e: Exception) {
                RtkLogger.error("StageController.grantAccess::socket request failed", e)
            }
        } else {
            RtkLogger.error("RealtimeKitStage::unauthorized_acceptRequest")
        }
    }

    override suspend fun join() {
        RtkLogger.info("StageController.join")
        // Any other status, including OFF_STAGE without an accepted request, proceeds to send
        // JOIN_STAGE.
        if (self.stageStatus == StageStatus.ON_STAGE) {
            RtkLogger.warn("StageController.join::self already ON_STAGE")
            return
        }

        try {
            // JOIN_STAGE is sent first, so a send failure skips every status change below.
            socketService.send(RoomSocketEvent.JOIN_STAGE.id, null)
            when (meetingType) {
                RtkMeetingType.WEBINAR -> {
                    updateSelfStageStatusAndEmit(StageStatus.ON_STAGE)
                    // Media producers are only requested after self is marked ON_STAGE.
                    internalEventsEmitter.emitEvent { it.createProducers() }
                }

                RtkMeetingType.LIVESTREAM -> {
                    // The socket room is joined before the media room.
                    selfController.joinSocketRoomExt()
                    val oldStageStatus = self.stageStatus
                    // Set without emitting so listeners get a single transition only after the
                    // media room join below.
                    updateSelfStageStatusAndEmit(StageStatus.ON_STAGE,  emit = false)
                    roomNodeController.joinMediaRoomExt()
                    // Re-read after the media join so the emitted pair shows whatever status holds
                    // at that point.
                    val stageStatus = self.stageStatus
                    if (oldStageStatus != stageStatus) {
                        emitEvent { it.onStageStatusUpdated(oldStageStatus, stageStatus) }
                        selfController.emitEvent { onUpdate(selfController.self) }
                        participantController.triggerOnUpdate()
                    }
                    // Fetches the current stage peers and hands them to participantController once
                    // self has joined.
                    val peers = getStagePeers()
                    participantController.handleSocketPeers(peers)
                }

                else -> {
                }
            }
        } catch (e: Exception) {
            RtkLogger.error("StageController.join::socket request failed", e)
        }
    }

    override suspend fun leave() {
        RtkLogger.info("StageController.leave::")
        // Only ON_STAGE or ACCEPTED_TO_JOIN_STAGE can leave; REQUESTED_TO_JOIN_STAGE must use
        // cancelRequestAccess.
        if (self.stageStatus != StageStatus.ON_STAGE && self.stageStatus != StageStatus.ACCEPTED_TO_JOIN_STAGE) {
            RtkLogger.warn("StageController.leave::self is currently ${self.stageStatus}")
            return
        }

        // The leave request names only the local user.
        val request = LeaveStageRequest(
            user_ids = listOf(
                self.userId,
            ),
        ).encode()
        try {
            socketService.send(RoomSocketEvent.LEAVE_STAGE.id, request)

            when (meetingType) {
                RtkMeetingType.WEBINAR -> {
                    RtkLogger.info("StageController.leave::webinar_stage")
                    // Media is turned off before the status changes, so OFF_STAGE listeners see
                    // audio, video and screen share already disabled.
                    disableMediaProduction()
                    updateSelfStageStatusAndEmit(StageStatus.OFF_STAGE)
                }

                RtkMeetingType.LIVESTREAM -> {
                    RtkLogger.info("StageController.leave::livestream_stage")
                    val oldStageStatus = self.stageStatus
                    // As in join, the status is set without emitting until the media room is left.
                    updateSelfStageStatusAndEmit(StageStatus.OFF_STAGE,  emit = false)
                    roomNodeController.leaveMediaRoomExt("stageLeft")
                    val stageStatus = self.stageStatus
                    if (oldStageStatus != stageStatus) {
                        emitEvent { it.onStageStatusUpdated(oldStageStatus, stageStatus) }
                        selfController.emitEvent { onUpdate(selfController.self) }
                        participantController.triggerOnUpdate()
                    }
                }

                else -> {}
            }
        } catch (e: Exception) {
            RtkLogger.error("StageController.leave::socket request failed", e)
        }
    }

    override suspend fun kick(userIds: List<String>) {
        if (canAcceptRequests) {
            if (userIds.isEmpty()) return

            try {
                // Kicking reuses the LEAVE_STAGE message with other users' IDs; local state
                // changes only through the status updates that follow.
                val leaveStageRequest = LeaveStageRequest(user_ids = userIds).encode()
                socketService.send(RoomSocketEvent.LEAVE_STAGE.id, leaveStageRequest)
            } catch (e: Exception) {
                RtkLogger.error("StageController.kick::socket request failed", e)
            }
        } else {
            RtkLogger.warn("StageController.kick::self not allowed to kick a participant")
        }
    }

    override suspend fun cancelRequestAccess() {
        RtkLogger.info("StageController.cancelRequestAccess::")
        try {
            // Sent with no status check; setting OFF_STAGE is a no-op when self is already
            // OFF_STAGE.
            socketService.send(RoomSocketEvent.CANCEL_STAGE_REQUEST.id, null)
            updateSelfStageStatusAndEmit(StageStatus.OFF_STAGE)
        } catch (e: Exception) {
            RtkLogger.error("StageController.cancelRequestAccess::socket request failed", e)
        }
    }

    /**
     * Routes decoded socket events by ID. Every failure or decode error logs and drops the event
     * without throwing.
     */
    internal fun handleStageSocketEvent(event: Int, payload: ByteArray?) {
        when (event) {
            RoomSocketEvent.PEER_STAGE_STATUS_UPDATE.id -> {
                RtkLogger.info("StageController.handleStageSocketEvent::peer stage status update")
                if (payload == null) {
                    RtkLogger.warn("StageController.handleStageSocketEvent::peer stage status update::payload is null")
                    return
                }

                val peerStageStatusUpdate = try {
                    PeerStatusUpdate.ADAPTER.decode(payload)
                } catch (e: Exception) {
                    RtkLogger.warn(
                        "StageController.handle PEER_STAGE_STATUS_UPDATE socket event::failed to decode PeerStatusUpdate",
                        e,
                    )
                    return
                }

                val rtkStageStatus =
                    peerStageStatusUpdate.stage_type?.let { it.toRtkStageStatus() } ?: run {
                        RtkLogger.warn(
                            "StageController.handle PEER_STAGE_STATUS_UPDATE socket event::stage status received is null",
                        )
                        return
                    }

                // Updates for the local user take a separate path that tells self-initiated
                // changes from server-driven ones.
                if (peerStageStatusUpdate.peer_id == self.id) {
                    handleSelfStageStatusUpdate(rtkStageStatus)
                    return
                }

                // A null result from updatePeerStageStatus drops the event before anything is
                // emitted.
                val updatePeerStageStatusResult =
                    participantController.updatePeerStageStatus(peerStageStatusUpdate.peer_id, rtkStageStatus) ?: return
                val oldStageStatus = updatePeerStageStatusResult.oldStageStatus

                emitEvent {
                    it.onPeerStageStatusUpdated(updatePeerStageStatusResult.updatedPeer, oldStageStatus, rtkStageStatus)
                }

                // The grid refreshes when a peer goes on stage, or leaves it from ON_STAGE; for
                // example, ACCEPTED_TO_JOIN_STAGE to OFF_STAGE causes no refresh. runBlocking here
                // holds the event thread until the refresh ends.
                when (rtkStageStatus) {
                    StageStatus.ON_STAGE -> {
                        runBlocking { refreshGridParticipantsIfViewModeActive() }
                    }

                    StageStatus.OFF_STAGE -> {
                        if (oldStageStatus == StageStatus.ON_STAGE) {
                            runBlocking { refreshGridParticipantsIfViewModeActive() }
                        }
                    }

                    StageStatus.REQUESTED_TO_JOIN_STAGE -> {
                        // Fires only on a move from OFF_STAGE, so a repeated
                        // REQUESTED_TO_JOIN_STAGE update does not raise a second request event.
                        if (oldStageStatus == StageStatus.OFF_STAGE) {
                            if (self.permissions.host.canAcceptRequests) {
                                emitEvent {
                                    it.onNewStageAccessRequest(updatePeerStageStatusResult.updatedPeer)
                                }
                            }
                        }
                    }

                    else -> {}
                }
            }

            RoomSocketEvent.GET_STAGE_REQUESTS.id -> {
                // The permission is checked again at event time, so a host who lost the flag
                // ignores snapshots.
                if (!self.permissions.host.canAcceptRequests) return
                RtkLogger.info("StageController.handleStageSocketEvent::stage requests updated")
                val response = if (payload != null) {
                    try {
                        GetStageRequestsResponse.ADAPTER.decode(payload)
                    } catch (e: Exception) {
                        RtkLogger.warn(
                            "StageController.handle GET_STAGE_REQUESTS socket event::failed to decode GetStageRequestsResponse",
                        )
                        GetStageRequestsResponse(emptyList())
                    }
                } else {
                    GetStageRequestsResponse(stage_requests = emptyList())
                }
                // Each snapshot replaces the whole list, so requests missing from it drop out.
                refreshAccessRequests(response.stage_requests)
                emitEvent {
                    it.onStageAccessRequestsUpdated(accessRequests)
                }
            }

            RoomSocketEvent.GRANT_STAGE_REQUEST.id -> {
                // Users with ALLOWED stage access ignore grant and deny events, since
                // requestAccess already moved them to ACCEPTED_TO_JOIN_STAGE.
                if (self.permissions.miscellaneous.stageAccess == MediaPermission.ALLOWED) return
                updateSelfStageStatusAndEmit(StageStatus.ACCEPTED_TO_JOIN_STAGE)
                emitEvent { it.onStageAccessRequestAccepted() }
            }

            RoomSocketEvent.DENY_STAGE_REQUEST.id -> {
                if (self.permissions.miscellaneous.stageAccess == MediaPermission.ALLOWED) return
                updateSelfStageStatusAndEmit(StageStatus.OFF_STAGE)
                emitEvent { it.onStageAccessRequestRejected() }
            }
        }
    }

    /**
     * Example: old OFF_STAGE and new OFF_STAGE return at once unless forceUpdate, which writes and
     * emits OFF_STAGE to OFF_STAGE. With emit false, only the field is written and the caller
     * emits later.
     */
    private fun updateSelfStageStatusAndEmit(stageStatus: StageStatus, forceUpdate: Boolean = false, emit: Boolean = true) {
        val oldStageStatus = self.stageStatus
        if (oldStageStatus == stageStatus && !forceUpdate) {
            return
        }

        self._stageStatus = stageStatus
        if (emit) {
            emitEvent { it.onStageStatusUpdated(oldStageStatus, stageStatus) }
            selfController.emitEvent { onUpdate(selfController.self) }
            participantController.triggerOnUpdate()
        }
    }

    private fun handleSelfStageStatusUpdate(updatedStageStatus: StageStatus) {
        val oldStageStatus = self.stageStatus

        // Equal statuses mean local code already set this status before the server echo, for
        // example leave() setting OFF_STAGE. A difference means the server changed it, for example
        // a host kick. This must be captured before the webinar update below overwrites the
        // status.
        val updateIsSelfInitiated = oldStageStatus == updatedStageStatus

        // Only webinar meetings write the server status here; livestream self status changes only
        // in the removal branch below.
        if (meetingType == RtkMeetingType.WEBINAR) {
            updateSelfStageStatusAndEmit(updatedStageStatus)
        }

        when (updatedStageStatus) {
            StageStatus.ON_STAGE -> {
                runBlocking { refreshGridParticipantsIfViewModeActive() }
            }

            StageStatus.OFF_STAGE -> {
                when (meetingType) {
                    RtkMeetingType.WEBINAR -> {
                        // Media is only force-disabled on server-driven removal; leave() has
                        // already disabled it for self-initiated exits.
                        if (!updateIsSelfInitiated) disableMediaProduction()

                        runBlocking { refreshGridParticipantsIfViewModeActive() }

                        if (!updateIsSelfInitiated) {
                            emitEvent { it.onRemovedFromStage() }
                        }
                    }

                    RtkMeetingType.LIVESTREAM -> {
                        // Runs only for server-driven removal; a self-initiated leave already left
                        // the media room in leave().
                        if (!updateIsSelfInitiated) {
                            val oldStageStatus = self.stageStatus
                            updateSelfStageStatusAndEmit(StageStatus.OFF_STAGE,  emit = false)
                            runBlocking {
                                roomNodeController.leaveMediaRoomExt("stageLeft")
                            }
                            val stageStatus = self.stageStatus
                            if (oldStageStatus != stageStatus) {
                                emitEvent { it.onStageStatusUpdated(oldStageStatus, stageStatus) }
                                selfController.emitEvent { onUpdate(selfController.self) }
                                participantController.triggerOnUpdate()
                            }
                            emitEvent { it.onRemovedFromStage() }
                        }
                    }

                    else -> {}
                }
            }

            else -> {}
        }
    }

    /**
     * Keeps request order but skips any request whose peer_id is not a joined participant; for
     * example, three requests with one unknown peer give two entries.
     */
    private fun refreshAccessRequests(updatedStageRequests: List<StageRequest>) {
        stageRequests.clear()
        updatedStageRequests.forEach { stageRequest ->
            val requestingPeer =
                participantController.joinedParticipants.find { it.id == stageRequest.peer_id } ?: return@forEach
            stageRequests.add(requestingPeer)
        }
    }

    private suspend fun refreshGridParticipantsIfViewModeActive() {
        // The grid is refreshed only while participantController is on page 0.
        if (participantController.currentPageNumber == 0) {
            participantController.refreshGridParticipants()
        }
    }

    private fun disableMediaProduction() {
        // Turns off self's audio, video and screen share with no-op callbacks, then stops audio
        // and video through mediaUtils.
        self.disableAudio { }
        self.disableVideo { }
        self.disableScreenShare { }
        mediaUtils.apply {
            stopAudio()
            stopVideo()
        }
    }

    private suspend fun getStagePeers(): List<Peer> {
        // A null response or a decode failure gives an empty list, so handleSocketPeers then
        // receives no peers.
        val socketResponse = socketService.request(RoomSocketEvent.GET_STAGE_PEERS.id, null) ?: run {
            RtkLogger.warn("StageController.getStagePeers::socket response is null")
            return emptyList()
        }

        return try {
            RoomPeersInfoResponse.ADAPTER.decode(socketResponse).peers
        } catch (e: Exception) {
            RtkLogger.warn("StageController.getStagePeers::decode RoomPeersInfoResponse failed")
            emptyList()
        }
    }

    // Forwards subscribed socket events to handleStageSocketEvent
    private val socketEventListener = StageSocketServiceControllerSocketEventListenerClosure(scope, this)

    companion object {
        // Maps server stage types to StageStatus; every type not listed, including unknown values,
        // maps to OFF_STAGE, so the nullable return is never null.
        private fun StageType.toRtkStageStatus(): StageStatus? {
            return when (this) {
                StageType.STAGE_TYPE_ON_STAGE -> {
                    StageStatus.ON_STAGE
                }

                StageType.STAGE_TYPE_APPROVED_STAGE -> {
                    StageStatus.ACCEPTED_TO_JOIN_STAGE
                }

                StageType.STAGE_TYPE_REQUESTED_STAGE -> {
                    StageStatus.REQUESTED_TO_JOIN_STAGE
                }

                else -> {
                    StageStatus.OFF_STAGE
                }
            }
        }
    }
}
