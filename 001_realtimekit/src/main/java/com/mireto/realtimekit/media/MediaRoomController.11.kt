package com.mireto.realtimekit.media

import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.meta.IMetaController
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.platform.IRtkPlatformUtilsProvider
import com.mireto.realtimekit.self.SelfController
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.MeetingPeerFlags
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.MeetingPeerMetadata
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketStageStatus
import com.mireto.realtimekit.socket.handlers.MediaNodeSocketHandler
import com.mireto.realtimekit.socket.handlers.RoomStageState
import com.mireto.realtimekit.stage.StageStatus
import com.shepeliev.webrtckmp.VideoTrack
import media.edge.PeerJoinCompleteResponse
import media.edge.RoomParticipants
import socket.room.StageType

internal class MediaRoomController(
    internal val socketHandler: MediaNodeSocketHandler,
    private val metaController: IMetaController,
    private val platformUtilsProvider: IRtkPlatformUtilsProvider,
    internal val selfController: () -> SelfController,
    internal val logTag: String
) : IRoomNodeController, InternalEvents {



    internal var roomJoined: Boolean = false
    private var roomJoiningInProgress: Boolean = false
    private var onRoomJoined: (()-> Unit)? = null
    private var onceJoined = false

    private suspend fun joinMediaRoomInternal(
        displayName: String,
        rejoining: Boolean = false
    ): PeerJoinCompleteResponse {
        // Old transports are torn down before reset() and before the join, so a rejoin never
        // carries over transports from an earlier session.
        getSfuUtils().destroyTransports()

        // for network restart, we would need to call reset again
        reset()
        roomJoiningInProgress = true
        return try {
            socketHandler.joinRoom(displayName, rejoining)
            // Order matters: the room is joined first, transports are set up next, and only then
            // is the join completed.
            getSfuUtils().setupTransports()

            // A null completion result throws here through !!, lands in the catch below and leaves
            // roomJoined and onceJoined unset.
            val joinResult = socketHandler.completeJoinRoom()!!
            roomJoiningInProgress = false
            roomJoined = true
            onceJoined = true
            joinResult

        } catch (e: Exception) {
            RtkLogger.error("$logTag.joinMediaRoomInternal failed", e)
            throw e
        }
    }




    internal suspend fun shareMediaTracksExt(){
        RtkLogger.info("$logTag.shareMediaTracksExt")
        val config = metaController.getMeetingConfig()

        // The mic is shared only when publish permission, the meeting config and the self audio
        // flag all allow it.
        if(selfController.invoke().canPublishAudio() && config.enableAudio && selfController.invoke().getSelf().audioEnabled){
            RtkLogger.info("$logTag.shareMediaTracksExt::sharing Mic")
            getSfuUtils().shareMic(platformUtilsProvider.mediaUtils.createAudioTrack())
        }

        // The camera needs the same three checks as the mic, plus the self peer being ON_STAGE.
        if(selfController.invoke().canPublishVideo() && selfController.invoke().getSelf()._videoEnabled && config.enableVideo &&
            selfController.invoke().getSelf().stageStatus == StageStatus.ON_STAGE){
            RtkLogger.info("$logTag.shareMediaTracksExt::sharing Cam")
            getSfuUtils().shareCam(platformUtilsProvider.mediaUtils.getVideoTrack())
        }

        val selfTracks = getSfuUtils().getSelfTrack()
        // The second element of the self-track pair is taken as the video track; the nullable cast
        // lets it be null.
        selfController.invoke().getSelf()._videoTrack = selfTracks.second as VideoTrack?
    }

    /**
     * The qualified super call picks the InternalEvents default for each of these overrides.
     */
    override fun onRoomJoined(
        peers: List<WebSocketMeetingPeerUser>,
        pinnedPeerId: String?,
        stageStatus: WebSocketStageStatus
    ) {
        super<InternalEvents>.onRoomJoined(peers, pinnedPeerId, stageStatus)
    }

    override fun onWaitlistEntryAccepted() {
        super<InternalEvents>.onWaitlistEntryAccepted()
    }

    override fun disconnectFromRoomNode() {
        super<InternalEvents>.disconnectFromRoomNode()
    }

    override fun onSelfPeerIdChanged(oldPeerId: String, newPeerId: String) {
        super<InternalEvents>.onSelfPeerIdChanged(oldPeerId, newPeerId)
    }

    override fun onLeaveMediaRoom() {
        super<InternalEvents>.onLeaveMediaRoom()
    }

    companion object {
        /**
         * Maps a media-node [RoomParticipants] entry plus the current
         * [RoomStageState] snapshot onto the [WebSocketMeetingPeerUser] shape
         * that [InternalEvents.onRoomJoined] expects. Metadata is left as
         * empty strings.
         */
        private fun RoomParticipants.toWebSocketMeetingPeerUser(
            roomStageState: RoomStageState?
        ): WebSocketMeetingPeerUser {
            val participantUserId = user_id
            // Falls back to OFF_STAGE when there is no stage snapshot or the participant has no
            // user id.
            val participantStageStatus = if (roomStageState != null && participantUserId != null) {
                roomStageState.getParticipantWebSocketStageStatus(participantUserId)
            } else {
                WebSocketStageStatus.OFF_STAGE
            }
            return WebSocketMeetingPeerUser(
                id = peer_id,
                userId = user_id ?: "",
                name = display_name,
                waitlisted = false,
                flags = MeetingPeerFlags(newMessages = false),
                joinedAt = true,
                metaData = MeetingPeerMetadata("", ""),
                stageStatus = participantStageStatus,
                isKicked = false,
            )
        }

        /**
         * Stage status of the given user in this [RoomStageState]; OFF_STAGE
         * when the user is in none of the stage lists.
         */
        private fun RoomStageState.getParticipantWebSocketStageStatus(
            participantUserId: String
        ): WebSocketStageStatus {
            // Order gives precedence: a user found in several lists gets the first match, so
            // ON_STAGE wins over approved, and approved wins over requested.
            return when {
                onStagePeerIds.contains(participantUserId) -> WebSocketStageStatus.ON_STAGE
                approvedStagePeerIds.contains(participantUserId) -> WebSocketStageStatus.ACCEPTED_TO_JOIN_STAGE
                requestStagePeerIds.contains(participantUserId) -> WebSocketStageStatus.REQUESTED_TO_JOIN_STAGE
                else -> WebSocketStageStatus.OFF_STAGE
            }
        }

        /**
         * Maps a proto [StageType] onto the public [StageStatus].
         */
        private fun StageType.toRealtimeKitStageStatus(): StageStatus {
            // Any other proto value, including unrecognised ones, maps to OFF_STAGE.
            return when (this) {
                StageType.STAGE_TYPE_ON_STAGE -> StageStatus.ON_STAGE
                StageType.STAGE_TYPE_APPROVED_STAGE -> StageStatus.ACCEPTED_TO_JOIN_STAGE
                StageType.STAGE_TYPE_REQUESTED_STAGE -> StageStatus.REQUESTED_TO_JOIN_STAGE
                else -> StageStatus.OFF_STAGE
            }
        }
    }
}
