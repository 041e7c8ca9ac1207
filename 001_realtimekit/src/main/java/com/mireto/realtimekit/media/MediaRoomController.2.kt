package com.mireto.realtimekit.media

import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.events.IEventController
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.events.RtkEventType
import com.mireto.realtimekit.meta.IMetaController
import com.mireto.realtimekit.models.RtkMeetingType
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.participants.ParticipantController
import com.mireto.realtimekit.self.SelfController
import com.mireto.realtimekit.socket.socketservice.RoomSocketEvent
import com.mireto.realtimekit.socket.socketservice.SocketService
import com.mireto.realtimekit.stage.StageStatus
import com.mireto.realtimekit.utils.DeadlockDetectingMutex
import com.mireto.realtimekit.waitingroom.WaitListStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import socket.room.JoinRoomRequest
import socket.room.Peer
import socket.room.PeerInfoResponse

/**
 * Joins the socket room for the local peer, then either waitlists self, joins a livestream as a
 * viewer, or joins the media room.
 */
class MediaRoomController(
    private val socketService: SocketService,
    private val metaController: IMetaController,
    private val eventController: IEventController,
    private val selfController: () -> SelfController,
    private val participantController: () -> ParticipantController,
    private val logTag: String,
    private val coroutineScope: CoroutineScope,
    private val transportMutex: DeadlockDetectingMutex
) : IRoomNodeController, InternalEvents {

    private var onRoomJoined: (() -> Unit)? = null
    private var onRoomJoinFailed: ((MeetingError?) -> Unit)? = null

    override suspend fun joinRoom(
        onRoomJoined: (() -> Unit)?,
        onRoomJoinFailed: ((MeetingError?) -> Unit)?
    ) {
        eventController.triggerEvent(RtkEventType.OnMeetingRoomJoinStarted)

        // Callbacks are stored only if none are set yet, so a repeat join keeps the first caller's
        // callbacks.
        if (this.onRoomJoined == null) this.onRoomJoined = onRoomJoined
        if (this.onRoomJoinFailed == null) this.onRoomJoinFailed = onRoomJoinFailed

        val peerId = metaController.peerId
        val self = selfController().self
        val name = self.name
        val userId = self.userId
        val participantId = self.customParticipantId
        val picture = self.picture

        try {
            metaController.roomUuid = ""
            val peer = Peer(peerId, userId, name, custom_participant_id = participantId, picture = picture)
            val joinRoomPayload = JoinRoomRequest(peer = peer, room_uuid = metaController.roomUuid)
            val response = socketService.request(RoomSocketEvent.JOIN_ROOM.id, JoinRoomRequest.ADAPTER.encode(joinRoomPayload))

            // A null reply is thrown so the catch below reports it like any other join failure.
            if (response == null) {
                RtkLogger.error("$logTag::joinRoom::socket response is null")
                throw Exception("Failed to join room")
            }

            RtkLogger.debug("$logTag::join to socket room")

            val joinRoomResponse = PeerInfoResponse.ADAPTER.decode(response)
            // Defaults to OFF_STAGE when the reply has no peer or no stage type.
            val internalSelfStageStatus = joinRoomResponse.peer?.stage_type?.toRealtimeKitStageStatus() ?: StageStatus.OFF_STAGE
            selfController().self._stageStatus = internalSelfStageStatus

            // A missing waitlisted flag counts as not waitlisted.
            val isWaitlisted = joinRoomResponse.peer?.waitlisted == true

            if (isWaitlisted) {
                RtkLogger.info("$logTag::joinRoom::self is waitlisted")
                selfController().self._waitListStatus = WaitListStatus.WAITING
                selfController().emitEvent { it.onWaitListStatusUpdate(WaitListStatus.WAITING) }
            } else {
                selfController()._socketJoined = true
                metaController.socketJoined = true

                // If meeting is livestream and self is not staged
                if (metaController.getMeetingType() == RtkMeetingType.LIVESTREAM) {
                    val selfStageStatus = selfController().self.stageStatus
                    // Livestream viewers off stage are marked joined without joining the media
                    // room, and the timestamp and participant tasks are skipped.
                    if (selfStageStatus != StageStatus.ON_STAGE) {
                        selfController()._roomJoined = true
                        metaController.roomJoined = true

                        onLivestreamJoinedAsViewer(selfStageStatus)
                        return
                    }
                }

                // Both tasks start before the mutex is taken, so they run while waiting for the
                // lock and are handed to joinMediaRoom as deferreds.
                val timestampTask = coroutineScope.async {
                    loadMeetingStartedTimestamp()
                }
                val participantTask = coroutineScope.async {
                    participantController().handleSocketServiceRoomJoined()
                }
                transportMutex.withLock {
                    joinMediaRoom(deferredTimestamp = timestampTask, deferredHandleRoomJoined = participantTask)
                }
            }
        } catch (ex: Exception) {
            // Any failure, including a null reply, is sent both as an event and through the
            // callback passed to this call.
            RtkLogger.error("$logTag::joinRoom", ex)
            eventController.triggerEvent(RtkEventType.OnMeetingRoomJoinFailed(MeetingError.JoinRoomFailed()))
            onRoomJoinFailed?.invoke(MeetingError.JoinRoomFailed())
        }
    }

    companion object {
    }
}
