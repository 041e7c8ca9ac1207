package com.mireto.realtimekit.media

import com.mireto.realtimekit.controllers.BaseController
import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.events.RtkEventType
import com.mireto.realtimekit.models.RtkMeetingType
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.socket.socketservice.RoomSocketEvent
import com.mireto.realtimekit.socket.socketservice.SocketService
import com.mireto.realtimekit.stage.StageStatus
import com.mireto.realtimekit.utils.DeadlockDetectingMutex
import com.mireto.realtimekit.utils.Result
import com.mireto.realtimekit.waitingroom.WaitListStatus
import socket.room.JoinRoomRequest
import socket.room.Peer
import socket.room.PeerInfoResponse

/**
 * Drives the socket-room join for the local peer, then either waits in the waiting room, joins a
 * livestream as viewer, or joins the media room.
 */
class MediaRoomController(
    private val socketService: SocketService,
    private val logTag: String,
    private val transportMutex: DeadlockDetectingMutex,
) : BaseController(), IRoomNodeController, InternalEvents {

    // region Private properties
    
    private var onRoomJoined: (() -> Unit)? = null

    private var onRoomJoinFailed: ((MeetingError) -> Unit)? = null

    // endregion

    // region IRoomNodeController

    /**
     * When it's called -
     * 1. it triggers OnMeetingRoomJoinStarted and keeps the given callbacks if none are set yet.
     * 2. it constructs a socket event for joining to socket room and it sends that event.
     * 3. when it gets a response, it updates self stage status in SelfController.
     * 4. if self is waitlisted, it updates self waiting room status and stops there.
     * 5. otherwise it loads the meeting started timestamp and lets ParticipantController handle the joined room.
     * 6. in a livestream when not on stage, it joins as viewer; else it joins the media room under the transport mutex.
     * 7. on failure it triggers OnMeetingRoomJoinFailed and invokes the given failure callback.
     */
    override suspend fun joinRoom(onRoomJoined: (() -> Unit)?, onRoomJoinFailed: ((MeetingError) -> Unit)?) {
        getControllerContainer().eventController.triggerEvent(RtkEventType.OnMeetingRoomJoinStarted)
        // Callbacks passed first are kept; later calls cannot replace them once set.
        this.onRoomJoined = this.onRoomJoined ?: onRoomJoined
        this.onRoomJoinFailed = this.onRoomJoinFailed ?: onRoomJoinFailed

        // These reads sit outside the try, so a failure here skips the failure event and callback.
        val selfPeerId = getControllerContainer().metaController.peerId
        val selfName = getControllerContainer().selfController.self.name
        val userId = getControllerContainer().selfController.self.userId
        val customParticipantId = getControllerContainer().selfController.self.customParticipantId
        val picture = getControllerContainer().selfController.self.picture

        try {
            // Reset before the request below reads roomUuid, so the request carries the value set
            // here.
            getControllerContainer().metaController.setRoomUuid("")

            val peer = Peer(
                id = selfPeerId,
                user_id = userId,
                name = selfName,
                custom_participant_id = customParticipantId,
                picture = picture,
            )
            val request = JoinRoomRequest(
                peer,
                getControllerContainer().metaController.roomUuid
            )

            val socketResponse = socketService.request(
                RoomSocketEvent.JOIN_ROOM.id,
                JoinRoomRequest.ADAPTER.encode(request)
            )

            // A null reply is turned into an exception so it takes the single failure path in the
            // catch.
            if (socketResponse == null) {
                RtkLogger.error("$logTag::joinRoom::socket response is null")
                throw Exception("Failed to join room")
            }

            RtkLogger.debug("$logTag::join to socket room")

            val response = PeerInfoResponse.ADAPTER.decode(socketResponse)

            // A missing peer or stage type counts as off stage.
            getControllerContainer().selfController.self.set_stageStatus(
                response.peer?.stage_type?.toRealtimeKitStageStatus() ?: StageStatus.OFF_STAGE
            )

            // A null waitlisted flag is treated as not waitlisted.
            when (response.peer?.waitlisted) {
                true -> {
                    RtkLogger.info("$logTag::joinRoom::self is waitlisted")
                    getControllerContainer().selfController.self.set_waitListStatus(WaitListStatus.WAITING)
                    getControllerContainer().selfController.emitEvent { onWaitingRoomUpdate() }
                    // A waitlisted peer stops here: no participant handling, no media join, no
                    // joined callback.
                    return
                }
                else -> {
                    val result = loadMeetingStartedTimestamp()
                    // A failed timestamp load is only logged; the join goes on.
                    if (result is Result.Failure) {
                        RtkLogger.error("$logTag::joinRoom::failed to load meeting started timestamp", result.value)
                    }
                }
            }

            getControllerContainer().participantController.handleSocketServiceRoomJoined()

            if (getControllerContainer().metaController.meetingType == RtkMeetingType.LIVESTREAM) {
                val selfStageStatus = getControllerContainer().selfController.self.stageStatus
                if (selfStageStatus != StageStatus.ON_STAGE) {
                    // Viewers off stage are marked joined without joining the media room or taking
                    // the transport mutex.
                    getControllerContainer().selfController.set_roomJoined(true)
                    onLivestreamJoinedAsViewer(selfStageStatus = selfStageStatus)
                    return
                }
            }

            // The media room join runs only while holding the shared transport mutex.
            transportMutex.withLock {
                joinMediaRoom()
            }
        } catch (error: Exception) {
            RtkLogger.error("$logTag::joinRoom", error)
            getControllerContainer().eventController.triggerEvent(RtkEventType.OnMeetingRoomJoinFailed(MeetingError.JoinRoomFailed()))
            onRoomJoinFailed?.invoke(MeetingError.JoinRoomFailed())
        }
    }

    // endregion
}
