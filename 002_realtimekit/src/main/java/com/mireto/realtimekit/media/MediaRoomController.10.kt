/*
 * Manages the local participant's entry into and exit from the media room. A join destroys
 * existing transports, calls reset(), joins through the socket handler, sets up SFU transports and
 * completes the join, then records the joined state in flags. Leaving runs inside the controller's
 * own main-thread scope and tears down video and the call only when the room was joined. Track
 * sharing publishes mic and camera based on permissions, meeting config and the self participant's
 * state. Companion helpers map room participants and stage sets onto socket-level peer and stage
 * models.
 */
package com.mireto.realtimekit.media

import com.mireto.realtimekit.controllers.BaseController
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.models.RtkMeetingType
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.MeetingPeerFlags
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.MeetingPeerMetadata
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketStageStatus
import com.mireto.realtimekit.socket.handlers.MediaNodeSocketHandler
import com.mireto.realtimekit.socket.handlers.RoomStageState
import com.mireto.realtimekit.stage.StageStatus
import com.shepeliev.webrtckmp.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import media.edge.PeerJoinCompleteResponse
import media.edge.RoomParticipants
import socket.room.StageType

internal class MediaRoomController(
    controllerContainer: ControllerContainer,
    private val socketHandler: MediaNodeSocketHandler,
) : BaseController(controllerContainer),
    IRoomNodeController,
    InternalEvents {
    /**
     * Uses Dispatchers.Main.immediate with its own Job; leaveMediaRoomExt switches into this
     * context, so its checks and flag updates run on the main dispatcher.
     */
    private val serialScope = CoroutineScope(Dispatchers.Main.immediate + Job())
    private val logTag = this::class.simpleName ?: "MediaRoomController"
    /**
     * Set true only after completeJoinRoom succeeds and cleared on leave; while false,
     * leaveMediaRoomExt does nothing beyond the livestream handling.
     */
    private var roomJoined = false
    private var roomJoiningInProgress = false
    private var onRoomJoined: (() -> Unit)? = null
    private var onceJoined = false

    override suspend fun leaveMediaRoomExt(state: String) {
        withContext(serialScope.coroutineContext) {
            RtkLogger.info("$logTag.leaveMediaRoomExt", mapOf("state" to state))
            // exception for livestream viewer
            val meetingType = controllerContainer.metaController.meetingType
            // For a livestream viewer the livestream handler runs first, and execution then
            // continues to the joined check below.
            if (state == "stageLeft" && meetingType == RtkMeetingType.LIVESTREAM) {
                controllerContainer.livestreamController.handleLeaveMediaRoom()
            }
            // exception for webinar viewer
            if (state == "stageLeft" && meetingType == RtkMeetingType.WEBINAR) {
                // A webinar viewer leaving the stage returns here, so video and the call are not
                // torn down.
                return@withContext
            }
            // A "disconnected" state also skips teardown and leaves both flags unchanged.
            if (!roomJoined || state == "disconnected") {
                return@withContext
            }
            // Video utilities are destroyed before the SFU call is left, and the flags are cleared
            // only after both steps.
            controllerContainer.platformUtilsProvider.videoUtils.destroyAll()
            controllerContainer.sfuUtils.leaveCall()
            onceJoined = false
            roomJoined = false
        }
    }

    private suspend fun shareMediaTracksExt() {
        RtkLogger.info("$logTag.shareMediaTracksExt")
        val meetingConfig = controllerContainer.metaController.meetingConfig
        // The mic is shared only when publish permission, meeting audio and the self audio flag
        // are all true.
        if (
            controllerContainer.selfController.canPublishAudio() &&
            meetingConfig.enableAudio &&
            controllerContainer.selfController.self.audioEnabled
        ) {
            RtkLogger.info("$logTag.shareMediaTracksExt::sharing Mic")
            sfuUtils.shareMic(
                controllerContainer.platformUtilsProvider.mediaUtils.createAudioTrack(),
            )
        }

        if (
            controllerContainer.selfController.canPublishVideo() &&
            controllerContainer.selfController.self._videoEnabled &&
            meetingConfig.enableVideo
        ) {
            val selfStageStatus = controllerContainer.selfController.self.stageStatus
            // The camera also requires the self participant to be ON_STAGE, so a viewer with video
            // enabled but off stage publishes nothing.
            if (selfStageStatus == StageStatus.ON_STAGE) {
                RtkLogger.info("$logTag.shareMediaTracksExt::sharing Cam")
                sfuUtils.shareCam(controllerContainer.platformUtilsProvider.mediaUtils.videoTrack)
            }
        }

        val selfTracks = sfuUtils.getSelfTrack()

        // The second element of the self-track pair is cast to VideoTrack? and stored on self.
        controllerContainer.selfController.self._videoTrack = selfTracks.second as VideoTrack?
    }

    private suspend fun joinMediaRoomInternal(
        displayName: String,
        rejoining: Boolean = false,
    ): PeerJoinCompleteResponse {
        // Existing transports are destroyed and reset() is called before joining, so a rejoin
        // begins from new transports.
        sfuUtils.destroyTransports()
        reset()
        roomJoiningInProgress = true
        try {
            // The order is joinRoom, then setupTransports, then completeJoinRoom; a null
            // completion response makes !! throw, which the catch below logs and rethrows.
            socketHandler.joinRoom(displayName = displayName, rejoining = rejoining)
            sfuUtils.setupTransports()
            val response: PeerJoinCompleteResponse = socketHandler.completeJoinRoom()!!
            roomJoiningInProgress = false
            roomJoined = true
            onceJoined = true
            return response
        } catch (ex: Exception) {
            RtkLogger.error("$logTag.joinMediaRoomInternal failed", ex)
            throw ex
        }
    }

    companion object {
        /**
         * Builds a hidden peer with audio and video off and empty metadata, using "" as the user
         * id when user_id is null.
         */
        private fun RoomParticipants.toWebSocketMeetingPeerUser(
            roomStageState: RoomStageState?,
        ): WebSocketMeetingPeerUser {
            val participantUserId = user_id
            // Falls back to OFF_STAGE when there is no stage state or no user id.
            val participantStageStatus =
                if (roomStageState != null && participantUserId != null) {
                    roomStageState.getParticipantWebSocketStageStatus(participantUserId)
                } else {
                    WebSocketStageStatus.OFF_STAGE
                }
            return WebSocketMeetingPeerUser(
                participantId = peer_id,
                userId = user_id ?: "",
                userName = display_name,
                flags = MeetingPeerFlags(false, false),
                metadata = MeetingPeerMetadata("", ""),
                isHiddenParticipant = true,
                audioEnabled = false,
                videoEnabled = false,
                stageStatus = participantStageStatus,
            )
        }

        private fun RoomStageState.getParticipantWebSocketStageStatus(
            participantUserId: String,
        ): WebSocketStageStatus {
            // Checks run in order, so a user id in both approved and requested resolves to
            // ACCEPTED_TO_JOIN_STAGE.
            return when {
                onStagePeerIds.contains(participantUserId) -> WebSocketStageStatus.ON_STAGE
                approvedStagePeerIds.contains(participantUserId) -> WebSocketStageStatus.ACCEPTED_TO_JOIN_STAGE
                requestStagePeerIds.contains(participantUserId) -> WebSocketStageStatus.REQUESTED_TO_JOIN_STAGE
                else -> WebSocketStageStatus.OFF_STAGE
            }
        }

        /**
         * Any stage type not listed, including unknown values, maps to OFF_STAGE.
         */
        private fun StageType.toRealtimeKitStageStatus() =
            when (this) {
                StageType.STAGE_TYPE_ON_STAGE -> StageStatus.ON_STAGE
                StageType.STAGE_TYPE_APPROVED_STAGE -> StageStatus.ACCEPTED_TO_JOIN_STAGE
                StageType.STAGE_TYPE_REQUESTED_STAGE -> StageStatus.REQUESTED_TO_JOIN_STAGE
                else -> StageStatus.OFF_STAGE
            }
    }
}
