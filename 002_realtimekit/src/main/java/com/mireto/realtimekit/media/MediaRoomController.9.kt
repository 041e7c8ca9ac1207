/*
 * Joins the media room for the local participant and feeds the join result into the participant
 * and consumer bookkeeping held by controllerContainer. joinMediaRoomExt moves onto a serial
 * dispatcher scope and runs the transport join under a mutex. It shares local tracks only when the
 * user is on stage, hands a converted join model to the participant controller, and registers one
 * ProducerState per remote producer before refreshing the grid. A separate private path for
 * livestream viewers translates the stage status, emits an internal event, loads livestream, poll
 * and chat data and fires the room-joined events.
 */
package com.mireto.realtimekit.media

import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerId
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerState
import com.mireto.realtimekit.controllers.BaseController
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.events.RtkEventType
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketStageStatus
import com.mireto.realtimekit.stage.StageStatus
import com.mireto.realtimekit.utils.DeadlockDetectingMutex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import media.ProducerKind

class MediaRoomController(
) : BaseController(), IRoomNodeController, InternalEvents {

    /**
     * Appending hashCode keeps log lines from separate controller instances apart, and the same
     * tag names the mutex.
     */
    private val logTag = "MediaRoomController-${this.hashCode()}"
    /**
     * joinMediaRoomExt switches into this scope's context, so room joins run one after another on
     * SerialDispatcher.
     */
    private val serialScope = CoroutineScope(SerialDispatcher)
    private var onRoomJoined: (() -> Unit)? = null
    /**
     * Mutex guarding media transport operations of the room join.
     */
    private val transportMutex = DeadlockDetectingMutex(logTag)

    private suspend fun onLivestreamJoinedAsViewer(selfStageStatus: StageStatus) {
        RtkLogger.info("$logTag.onLivestreamJoinedAsViewer", mapOf("stageStatus" to selfStageStatus.toString()))

        // This is a one-to-one mapping from the public StageStatus to the socket-level enum.
        // Because the when has no else branch, it must cover every StageStatus value to compile.
        val selfWebSocketStageStatus = when (selfStageStatus) {
            StageStatus.OFF_STAGE -> WebSocketStageStatus.OFF_STAGE
            StageStatus.REQUESTED_TO_JOIN_STAGE -> WebSocketStageStatus.REQUESTED_TO_JOIN_STAGE
            StageStatus.ACCEPTED_TO_JOIN_STAGE -> WebSocketStageStatus.ACCEPTED_TO_JOIN_STAGE
            StageStatus.ON_STAGE -> WebSocketStageStatus.ON_STAGE
        }

        controllerContainer.internalEventEmitter.emitEvent {
            it.onLivestreamJoinedAsViewerEvent(selfWebSocketStageStatus)
        }

        // Load necessary data for livestream viewers
        controllerContainer.livestreamController.loadData()
        controllerContainer.pollsController.loadPolls()
        controllerContainer.chatController.loadChatMessages()

        // OnMeetingRoomJoined is triggered only when a meeting object exists, while OnMetaUpdate
        // below fires either way.
        controllerContainer.meeting?.let {
            controllerContainer.eventController.triggerEvent(
                event = RtkEventType.OnMeetingRoomJoined(
                    localUser = controllerContainer.selfController.self,
                    meeting = it
                )
            )
        }
        controllerContainer.eventController.triggerEvent(RtkEventType.OnMetaUpdate)

        RtkLogger.info("$logTag: Join room completed as livestream viewer")
        // The callback runs at most once: it is cleared after being invoked, so a later join does
        // not call it again.
        onRoomJoined?.let { callback ->
            callback()
            onRoomJoined = null
        }
    }

    override suspend fun joinMediaRoomExt(reconnected: Boolean) {
        // Run on the serial scope so that the room join code does not race with itself.
        withContext(serialScope.coroutineContext) {
            RtkLogger.info("$logTag.joinMediaRoomExt", mapOf("reconnected" to reconnected.toString()))
            val selfDisplayName = controllerContainer.selfController.self.name


            // The transport join holds transportMutex, so other operations locking the same mutex
            // cannot interleave with it. Every later step in this block is driven by the response
            // it returns.
            val mediaRoomJoinResponse = transportMutex.withLock {
                joinMediaRoomInternal(selfDisplayName)
            }

            // Share out the media tracks for this room.
            if (controllerContainer.selfController.self.stageStatus == StageStatus.ON_STAGE) {
                // Only ON_STAGE users publish tracks here, so off-stage, requesting or accepted
                // users join without producing.
                shareMediaTracksExt()
            }


            // Convert mediaRoomJoinResponse to WebSocketJoinRoomModel
            val webSocketJoinRoomModel = createOldJoinRoomModel(peerJoinCompleteResponse = mediaRoomJoinResponse, roomStageState = null)


            controllerContainer.participantController.handleRoomJoined(webSocketJoinRoomModel)
            // Only the first pinned peer id is applied. With no room state or an empty list, null
            // is passed.
            controllerContainer.participantController.onPinPeer(mediaRoomJoinResponse.room_state?.pinned_peer_ids?.firstOrNull())

            // Create consumers for the producers of the participants already in the room
            RtkLogger.info("$logTag.joinMediaRoomExt::creating consumers")
            for (p in mediaRoomJoinResponse.participants) {
                for (producerState in p.producer_states) {
                    val producerId = ProducerId(producerState.producer_id)
                    // Any kind other than AUDIO is recorded as video.
                    val mediaKind = if (producerState.kind == ProducerKind.AUDIO) "audio" else "video"

                    /* create ProducerState */
                    val pState = ProducerState(
                        producerId = producerId,
                        peerId = p.peer_id,
                        producingTransportId = producerState.producing_transport_id ?: "",
                        kind = mediaKind,
                        paused = producerState.pause,
                        isScreenShareAudio = producerState.screen_share,
                        mimeType = producerState.mime_type ?: ""
                    )

                    // This runs once for each producer of every participant already in the room,
                    // before the grid refresh that follows.
                    addProducerToParticipant(pState)
                }
            }

            // Refresh grid after creating consumers
            controllerContainer.participantController.refreshGridParticipants()
        }

    }
}
