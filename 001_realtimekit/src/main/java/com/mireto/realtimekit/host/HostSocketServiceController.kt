package com.mireto.realtimekit.host

import com.mireto.realtimekit.media.IRoomNodeController
import com.mireto.realtimekit.network.info.HostPermissions
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.socket.handlers.RoomSocketHandler
import com.mireto.realtimekit.socket.socketservice.MediaSocketEvent
import com.mireto.realtimekit.socket.socketservice.MediaSocketEventIdProvider
import com.mireto.realtimekit.socket.socketservice.SocketService
import com.mireto.realtimekit.utils.Result
import com.shepeliev.webrtckmp.MediaStreamTrackKind
import media.edge.GlobalPeerPinningRequest
import media.edge.HostMediaControlForAllPeerRequest
import media.edge.HostMediaControlForAllPeerResponse
import media.edge.HostMediaControlForPeerRequest
import media.edge.HostMediaControlForPeerResponse

internal class HostSocketServiceController(
    private val mediaSocketEventIdProvider: MediaSocketEventIdProvider,
    private val selfHostPermissions: HostPermissions,
    private val socketService: SocketService,
    private val mediaRoomController: IRoomNodeController,
    private val roomSocketHandler: RoomSocketHandler
) : IHostController {


    /**
     * Kick a participant from the meeting.
     *
     * This function kicks a participant from the meeting based on their peer ID.
     *
     * @param peerId The peer ID of the participant to be kicked.
     * @return [Result] indicating success (with [Unit]) or failure with [HostError.KickPermissionDenied].
     */
    override suspend fun kickPeer(peerId: String): Result<Unit, HostError> {
        RtkLogger.info("RealtimeKitParticipant::kickPeer::$peerId")
        return try {
            // The media room is told first, then the room socket. If the second call throws, the
            // media kick has already happened and is not undone, yet the result is still a
            // failure.
            mediaRoomController.kickPeer(peerId)
            roomSocketHandler.kickPeer(peerId)
            Result.Success(Unit)
        } catch (e: Exception) {
            RtkLogger.error("RealtimeKitParticipant::kickPeer::failed", e)
            // Every exception, whatever its cause, is reported as KickPermissionDenied.
            Result.Failure(HostError.KickPermissionDenied("RealtimeKitParticipant::kick_peer_failed"))
        }
    }

    /**
     * Kick all participants from the meeting.
     *
     * This function sends a request to the server to kick all participants from the meeting.
     *
     * @return [Result] indicating success (with [Unit]) or failure with an [HostError].
     */
    override suspend fun kickAll(): Result<Unit, HostError> {
        RtkLogger.info("RealtimeKitParticipants::kickAll")
        // The permission is checked locally before any call, so an unpermitted host gets a failure
        // with no server traffic. kickPeer makes no such check and relies on the calls themselves
        // throwing.
        if (!selfHostPermissions.canKickParticipant) {
            RtkLogger.error("HostController::kickAll::self not permitted")
            return Result.Failure(HostError.KickPermissionDenied("Unauthorized: User does not have permission to kick peers."))
        }
        return try {
            // Same order and partial-failure behaviour as kickPeer: the media kick is not rolled
            // back if the socket kick throws.
            mediaRoomController.kickAll()
            roomSocketHandler.kickAll()
            Result.Success(Unit)
        } catch (e: Exception) {
            RtkLogger.error("RealtimeKitParticipants::kickAll::failed", e)
            Result.Failure(HostError.KickPermissionDenied("RealtimeKitParticipants::kick_all_failed"))
        }
    }

    /**
     * Sends a request to all peers to mute/stop their audio streams.
     *
     * @param allowUnmute A flag indicating whether users should be allowed to unmute after being muted.
     *                    (Note: This flag is currently not sent with the request.)
     * @return [Result] indicating success (Unit) or failure with [HostError.MuteAudioPermissionDenied].
     */
    override suspend fun muteAllAudio(allowUnmute: Boolean?): Result<Unit, HostError> {
        RtkLogger.info("RealtimeKitHost::muteAllAudio::")
        // allowUnmute is not passed on, so the result is the same whatever its value. Any failure,
        // including a network error, is reported as MuteAudioPermissionDenied.
        if (hostControlForAll(MediaStreamTrackKind.Audio)) {
            return Result.Success(Unit)
        }
        return Result.Failure(HostError.MuteAudioPermissionDenied())
    }

    /**
     * Sends a request to all peers to mute/stop their video streams.
     *
     * @return [Result] indicating success (Unit) or failure with [HostError.MuteVideoPermissionDenied].
     */
    override suspend fun muteAllVideo(): Result<Unit, HostError> {
        RtkLogger.info("RealtimeKitHost::muteAllVideo::")
        // Any false from the helper, network errors included, becomes MuteVideoPermissionDenied.
        if (hostControlForAll(MediaStreamTrackKind.Video)) {
            return Result.Success(Unit)
        }
        return Result.Failure(HostError.MuteVideoPermissionDenied())
    }

    /**
     * Mutes the audio stream for a specific peer.
     *
     * @param peerId The ID of the peer whose audio stream needs to be muted.
     * @return [Result] indicating success (Unit) or failure with [HostError.MuteAudioPermissionDenied].
     */
    override suspend fun muteAudio(peerId: String): Result<Unit, HostError> {
        RtkLogger.info("RealtimeKitHost::muteAudio::$peerId")
        // A false result can mean a refusal, no reply or an exception; all of them are reported as
        // a permission error.
        if (hostControlForPeer(peerId, MediaStreamTrackKind.Audio)) {
            return Result.Success(Unit)
        }
        return Result.Failure(HostError.MuteAudioPermissionDenied())
    }

    /**
     * Mutes/stops the video stream for a specific peer.
     *
     * @param peerId The ID of the peer whose video stream needs to be stopped.
     * @return A [Result] object indicating whether the operation was successful (Unit) or failed with [HostError.MuteVideoPermissionDenied].
     */
    override suspend fun muteVideo(peerId: String): Result<Unit, HostError> {
        RtkLogger.info("RealtimeKitHost::muteVideo::$peerId")
        if (hostControlForPeer(peerId, MediaStreamTrackKind.Video)) {
            return Result.Success(Unit)
        }
        return Result.Failure(HostError.MuteVideoPermissionDenied())
    }

    /**
     * Pin the view of a specific peer.
     *
     * This function allows pinning a peer's view based on their ID.
     *
     * @param peerId The ID of the peer to pin.
     * @return [Result] indicating success or failure of the operation.
     */
    override suspend fun pinPeer(peerId: String): Result<Unit, HostError> {
        RtkLogger.info("RealtimeKitHost::pinPeer::$peerId")
        if (pinPeerInternal(peerId)) {
            return Result.Success(Unit)
        }
        return Result.Failure(HostError.PinPermissionDenied())
    }

    /**
     * Unpin the currently pinned peer.
     *
     * This function sends a pin request with an empty peer ID.
     *
     * @return [Result] indicating success or failure of the operation.
     */
    override suspend fun unpinPeer(): Result<Unit, HostError> {
        RtkLogger.info("RealtimeKitHost::unpinPeer::")
        // The default empty peer ID asks the server to clear the global pin.
        if (pinPeerInternal()) {
            return Result.Success(Unit)
        }
        return Result.Failure(HostError.PinPermissionDenied())
    }

    private suspend fun hostControlForAll(
        kind: MediaStreamTrackKind,
    ): Boolean {
        RtkLogger.info("RealtimeKitHost::hostControlForAll::kind::${kind.name}")
        try {
            // Exactly one of audio or video is set, chosen by kind, and remove stays false, so
            // this call never removes anyone.
            val req = HostMediaControlForAllPeerRequest(
                audio = kind == MediaStreamTrackKind.Audio,
                video = kind == MediaStreamTrackKind.Video,
                remove = false,
            )
            val identifier = mediaSocketEventIdProvider.getId(MediaSocketEvent.HOST_CONTROL_ALL_PEERS)
            val res =
                socketService.request(
                    identifier,
                    HostMediaControlForAllPeerRequest.ADAPTER.encode(req)
                )
            // A null reply from request is treated as failure, not success. Only a decoded status
            // of exactly "success" counts; any other status, a decode error or a thrown request
            // all yield false.
            if (res != null) {
                return HostMediaControlForAllPeerResponse.ADAPTER.decode(res).status == "success"
            }
            return false
        } catch (e: Exception) {
            RtkLogger.error("HostSocketService::host_control_for_all_failed::", e)
            return false
        }
    }

    private suspend fun hostControlForPeer(
        peerId: String,
        kind: MediaStreamTrackKind
    ): Boolean {
        RtkLogger.info("RealtimeKitHost::hostControlForPeer::kind::${kind.name}::$peerId")
        try {
            // The request targets one peer; audio and video follow kind the same way as the
            // all-peers request, with remove kept false.
            val req = HostMediaControlForPeerRequest(
                peerId = peerId,
                audio = kind == MediaStreamTrackKind.Audio,
                video = kind == MediaStreamTrackKind.Video,
                remove = false,
            )
            val identifier = mediaSocketEventIdProvider.getId(MediaSocketEvent.HOST_CONTROL_PEER)
            val res =
                socketService.request(
                    identifier,
                    HostMediaControlForPeerRequest.ADAPTER.encode(req)
                )
            // Same rule as the all-peers path: null reply, a non-"success" status or any exception
            // returns false, which the callers report as a permission-denied error.
            if (res != null) {
                return HostMediaControlForPeerResponse.ADAPTER.decode(res).status == "success"
            }
            return false
        } catch (e: Exception) {
            RtkLogger.error("HostSocketService::host_control_for_peer_failed::", e)
            return false
        }
    }

    /**
     * An empty peer ID is what unpinPeer sends to clear the pin. Success here only means the
     * message was handed to send without throwing; no server reply is awaited or checked, so a
     * rejected pin still reports true.
     */
    private suspend fun pinPeerInternal(peerId: String = ""): Boolean {
        return try {
            val globalPeerPinningEventIdentifier = mediaSocketEventIdProvider.getId(MediaSocketEvent.GLOBAL_PIN_PEER)
            val pinRequest = GlobalPeerPinningRequest(peerId)
            val requestBytes = GlobalPeerPinningRequest.ADAPTER.encode(pinRequest)
            socketService.send(globalPeerPinningEventIdentifier, requestBytes)
            true
        } catch (e: Exception) {
            RtkLogger.error("HostSocketService::pin_peer_failed::", e)
            false
        }
    }
}
