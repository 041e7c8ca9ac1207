/*
 * Joins the media room and then sets up the joined session. joinMediaRoom destroys the old
 * transports, resets state, sends the join request and rebuilds the transports, then calls
 * completeJoinRoom. completeJoinRoom completes the join on the media socket and builds a
 * compatibility join model for the participant controller. It then sets the joined flags, shares
 * local tracks, applies selected peers and fires the join events. Last, it registers each remote
 * producer and starts consuming them on coroutineScope.
 */
package com.mireto.realtimekit.media

import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerId
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerState
import com.mireto.realtimekit.controllers.BaseController
import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.events.RtkEventType
import com.mireto.realtimekit.models.RtkMeetingType
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketSelectedPeersModel
import com.mireto.realtimekit.socket.handlers.MediaNodeSocketHandler
import com.mireto.realtimekit.socket.handlers.RoomSocketHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import media.ProducerKind

internal class MediaRoomController :
    BaseController(),
    IRoomNodeController,
    InternalEvents {
    private lateinit var socketHandler: MediaNodeSocketHandler

    private lateinit var roomSocketHandler: RoomSocketHandler

    internal lateinit var logTag: String

    /**
     * Set true in completeJoinRoom only after the join response has been turned into the room
     * model and emitted.
     */
    internal var roomJoined = false

    /**
     * Set before the join request is sent and cleared in completeJoinRoom right after the
     * onRoomJoined internal event is emitted.
     */
    private var roomJoiningInProgress = false

    /**
     * One-shot hooks: completeJoinRoom sets each to null after invoking it.
     */
    private var onRoomJoined: (() -> Unit)? = null
    private var onRoomJoinFailed: ((MeetingError) -> Unit)? = null

    // Room-join flow: requests the join over the socket, sets up the media transports,
    // completes the join, and reports failure through the event and callback hooks.
    private suspend fun joinMediaRoom(rejoining: Boolean = false) {
        val sfuUtils = getSfuUtils()
        // Transports are torn down before reset and rebuilt only after the join request returns,
        // so a rejoin sets up new transports.
        sfuUtils.destroyTransports()
        reset()
        roomJoiningInProgress = true
        try {
            socketHandler.joinRoom(
                name = controllerContainer.selfController.self.name,
                rejoining = rejoining,
            )
            // completeJoinRoom catches its own exceptions, so this catch only sees failures from
            // joinRoom and setupTransports.
            getSfuUtils().setupTransports()
            this.completeJoinRoom()
        } catch (e: Exception) {
            RtkLogger.error("$logTag: Error on sending join room request", e)
            controllerContainer.eventController.triggerEvent(event = RtkEventType.OnMeetingRoomJoinFailed(MeetingError.JoinRoomFailed()))
            // The event and the callback each receive their own new JoinRoomFailed instance.
            onRoomJoinFailed?.invoke(MeetingError.JoinRoomFailed())
        }
    }

    private lateinit var coroutineScope: CoroutineScope

    /**
     * Set true on the first successful completion; nothing in this class clears it.
     */
    private var onceJoined = false

    internal suspend fun completeJoinRoom() {
        try {
            // A failed stage-state fetch is logged and passed on as null, so the join continues
            // without stage data.
            val roomStageState = try {
                roomSocketHandler.getRoomStageState()
            } catch (e: Exception) {
                RtkLogger.warn("$logTag::completeJoinRoom::getRoomStageState failed", e)
                null
            }
            // A null response throws here and is reported through the outer catch as a join
            // failure.
            val peerJoinCompleteResponse = socketHandler.completeJoinRoom()!!

            controllerContainer.selfController.set_roomJoined(true)

            // Create compatibility model from new generated model for existing consumers
            val oldSocketJoinRoomModel = createOldJoinRoomModel(peerJoinCompleteResponse, roomStageState = roomStageState)
            controllerContainer.participantController.handleRoomJoined(oldSocketJoinRoomModel)
            // Only the first pinned peer id is used; it is null when the room state or its list is
            // missing.
            controllerContainer.participantController.onPinPeer(peerJoinCompleteResponse.room_state?.pinned_peer_ids?.firstOrNull())

            controllerContainer.internalEventEmitter.emitEvent { it.onRoomJoined(oldSocketJoinRoomModel) }
            roomJoiningInProgress = false
            roomJoined = true
            onceJoined = true
            shareMediaTracksExt()

            // Missing audio peers become an empty list, while compulsory peers are passed through
            // and may be null.
            controllerContainer.participantController.onSelectedPeers(
                WebSocketSelectedPeersModel(
                    audioPeers = peerJoinCompleteResponse.selected_peers?.audio_peers ?: emptyList(),
                    compulsoryPeers = peerJoinCompleteResponse.selected_peers?.compulsory_peers,
                ),
            )
            if (controllerContainer.metaController.getMeetingType() == RtkMeetingType.LIVESTREAM) {
                controllerContainer.livestreamController.loadData()
            }

            controllerContainer.meeting?.let { meeting ->
                controllerContainer.eventController.triggerEvent(
                    event =
                    RtkEventType.OnMeetingRoomJoined(controllerContainer.selfController.self, meeting),
                )
            }
            controllerContainer.eventController.triggerEvent(event = RtkEventType.OnMetaUpdate)

            // A null transport id or mime type becomes an empty string. ProducerKind.AUDIO maps to
            // "audio" and every other kind maps to "video".
            peerJoinCompleteResponse.participants.forEach { p ->
                p.producer_states.forEach { ps ->
                    addProducerToParticipant(
                        ProducerState(
                            ProducerId(ps.producer_id),
                            p.peer_id,
                            ps.producing_transport_id ?: "",
                            if (ps.kind == ProducerKind.AUDIO) "audio" else "video",
                            ps.pause,
                            ps.screen_share,
                            ps.mime_type ?: "",
                            null,
                        ),
                    )
                }
            }
            // Collects producers from all joined participants, including those just added above.
            val producersToConsume =
                rtkParticipants.getJoined().flatMap { p -> p.producers.values }
            RtkLogger.info("$logTag: producersToConsume: $producersToConsume")
            // Consumption is launched, not awaited, so the grid refresh and the poll and chat
            // loading run without waiting for it. Its errors do not reach this catch.
            coroutineScope.launch {
                completeJoinRoomProducers(producersToConsume)
            }
            controllerContainer.participantController.refreshGridParticipants()
            controllerContainer.pollsController.loadPolls()
            controllerContainer.chatController.loadChatMessages()

            RtkLogger.info("${logTag}: Join room completed")

            // Cleared after the call, so a later completion does not invoke it again.
            onRoomJoined?.let {
                it()
                onRoomJoined = null
            }
        } catch (e: Exception) {
            RtkLogger.error(message = "$logTag: join room failed", throwable = e)
            controllerContainer.eventController.triggerEvent(event = RtkEventType.OnMeetingRoomJoinFailed(MeetingError.JoinRoomFailed()))
            onRoomJoinFailed?.let {
                it(MeetingError.JoinRoomFailed())
                onRoomJoinFailed = null
            }
        }
    }
}
