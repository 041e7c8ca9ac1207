package com.mireto.realtimekit.self

import com.mireto.realtimekit.ParticipantFlags
import com.mireto.realtimekit.events.EventController
import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.events.RtkEventType
import com.mireto.realtimekit.host.IHostController
import com.mireto.realtimekit.media.AudioDevice
import com.mireto.realtimekit.media.CameraType
import com.mireto.realtimekit.media.MediaPermission
import com.mireto.realtimekit.media.PermissionController
import com.mireto.realtimekit.media.PermissionType
import com.mireto.realtimekit.media.ScreenCapture
import com.mireto.realtimekit.media.VideoDevice
import com.mireto.realtimekit.media.VideoDeviceType
import com.mireto.realtimekit.media.sfu.IRtkSfuUtils
import com.mireto.realtimekit.meta.IMetaController
import com.mireto.realtimekit.models.RtkMeetingType
import com.mireto.realtimekit.network.info.ChatPermissions
import com.mireto.realtimekit.network.info.ParticipantInfo
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.participants.ParticipantController
import com.mireto.realtimekit.platform.IRtkMediaUtils
import com.mireto.realtimekit.platform.IRtkVideoUtils
import com.mireto.realtimekit.platform.VideoView
import com.mireto.realtimekit.self.errors.AudioError
import com.mireto.realtimekit.self.errors.ScreenShareError
import com.mireto.realtimekit.self.errors.VideoError
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketStageStatus
import com.mireto.realtimekit.socket.socketservice.PresetSocketEvent
import com.mireto.realtimekit.socket.socketservice.RoomSocketEvent
import com.mireto.realtimekit.socket.socketservice.SocketServiceEventListener
import com.mireto.realtimekit.socket.socketservice.SockratesSocketService
import com.mireto.realtimekit.stage.StageStatus
import com.mireto.realtimekit.utils.Result
import com.mireto.realtimekit.utils.RtkUtils
import com.mireto.realtimekit.waitingroom.WaitListStatus
import com.shepeliev.webrtckmp.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import socket.preset.UpdatePeersPresetResponse
import socket.room.JoinRoomRequest
import socket.room.Peer
import socket.room.PeerInfoResponse
import socket.room.RoomPeersInfoResponse

/** Controls the self participant's audio, video, and screen share lifecycle within a meeting.
 *
 * Access the self participant through [selfParticipant] or [self].
 *
 * SelfController implements [InternalEvents] to receive meeting lifecycle callbacks and extends
 * [EventEmitter]`<RtkSelfEventListener>` to notify external listeners of state changes. */
class SelfController internal constructor(
    private val permissionController: PermissionController,
    private val internalEventsEmitter: EventEmitter<InternalEvents>,
    meetingUserPeerId: String,
    private val mediaUtils: IRtkMediaUtils,
    private val participantInfo: ParticipantInfo,
    private val participantController: ParticipantController,
    private val metaController: IMetaController,
    hostController: IHostController,
    private val sockratesSocketService: SockratesSocketService,
    private val scope: CoroutineScope,
    private val videoUtils: IRtkVideoUtils,
    private val eventController: EventController,
) : EventEmitter<RtkSelfEventListener>(), InternalEvents {
    /**
     * Still null until assigned from outside; every mute and unmute below goes through a safe
     * call, so a null sfuUtils yields null, which the `!= true` checks treat as a failed
     * operation.
     */
    internal var sfuUtils: IRtkSfuUtils? = null
    /**
     * Decides whether enableAudio only records the state locally (before join) or goes to the SFU
     * (after join), and whether disableAudio updates the local flag and emits onAudioUpdate
     * itself.
     */
    internal var _roomJoined = false
    /**
     * Volatile so a write from one thread is seen by readers on other threads without locking.
     */
    @Volatile
    internal var _socketJoined = false

    /** @suppress */
    val selfParticipant: RtkSelfParticipant

    internal val capturer = ScreenCapture()

    private val meetingType = metaController.meetingType

    private val socketServiceEventListener: SocketServiceEventListener =
        object : SocketServiceEventListener {
            override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                // The reply to this client's own request (id "<own peer id>-…", e.g. a host's KICK)
                // reaches subscribers too; only a push is about self.
                if (eventId?.startsWith("${sockratesSocketService.peerId}-") == true) return
                // KICK, KICK_ALL and UPDATE_USER_PRESET all arrive through this one listener;
                // handleSocketServiceEvent tells them apart by event id.
                handleSocketServiceEvent(event = event, payload = payload)
            }
        }

    init {
        selfParticipant = RtkSelfParticipant(
            id = meetingUserPeerId,
            userId = participantInfo.id,
            name = participantInfo.name,
            picture = participantInfo.picture,
            isHost = false,
            customParticipantId = participantInfo.customParticipantId,
            flags = ParticipantFlags(false, false, false),
            presetName = participantInfo.presetInfo.name,
            participantInfo = participantInfo,
            selfController = this,
            metaController = metaController,
            permissionController = permissionController,
            participantController = participantController,
            hostController = hostController,

        )
        // A preset that may publish either audio or video starts the participant on stage. This
        // feeds the stage checks in isScreenShareAllowedByPreset and in canPublishAudio and
        // canPublishVideo for webinar and livestream meetings.
        if (participantInfo.presetInfo.permissions.media.canPublishAudio || participantInfo.presetInfo.permissions.media.canPublishVideo) {
            selfParticipant._stageStatus = StageStatus.ON_STAGE
        }
        // subscribe kick, kick all and permission update events from sockrates manager
        sockratesSocketService.subscribe(
            event = RoomSocketEvent.KICK.id,
            listener = socketServiceEventListener,
        )
        sockratesSocketService.subscribe(
            event = RoomSocketEvent.KICK_ALL.id,
            listener = socketServiceEventListener,
        )
        sockratesSocketService.subscribe(
            event = PresetSocketEvent.UPDATE_USER_PRESET.id,
            listener = socketServiceEventListener,
        )
    }

    /** Triggered when user has joined the RTK room*/
    @Suppress("unused")
    override fun onRoomJoined(
        peers: List<WebSocketMeetingPeerUser>,
        pinnedPeerId: String?,
        stageStatus: WebSocketStageStatus,
    ) {
        // Runs the InternalEvents default before the permission checks and emits below.
        super.onRoomJoined(peers, pinnedPeerId, stageStatus)

        // check video and audio permissions
        if (RtkUtils.getSupportsVideoProduction(meetingType)) {
            // The missing-permission events fire only for meeting types that produce video or
            // audio, so an audio-only meeting never reports a missing camera permission.
            val isCameraPermissionGranted =
                permissionController.isPermissionGranted(PermissionType.CAMERA)
            if (!isCameraPermissionGranted) {
                emitEvent {
                    onMeetingRoomJoinedWithoutCameraPermission()
                }
            }
        }
        if (RtkUtils.getSupportsAudioProduction(meetingType)) {
            val isMicrophonePermissionGranted =
                permissionController.isPermissionGranted(PermissionType.MICROPHONE)
            if (!isMicrophonePermissionGranted) {
                emitEvent {
                    onMeetingRoomJoinedWithoutMicPermission()
                }
            }
        }

        // notify listeners of the current self participant
        emitEvent { onUpdate(selfParticipant) }
    }

    @Suppress("unused")
    override fun onWaitlistEntryAccepted() {
        RtkLogger.info("RealtimeKitSelf::onWaitlistEntryAccepted::")
        emitEvent { onWaitListStatusUpdate(WaitListStatus.ACCEPTED) }
    }

    @Suppress("unused")
    override fun onWaitlistEntryRejected() {
        RtkLogger.info("RealtimeKitSelf::onWaitlistEntryRejected::")
        // Media is released before listeners hear of the rejection, so no capture is left running
        // after a rejected waitlist entry.
        mediaUtils.dispose()
        emitEvent { onWaitListStatusUpdate(WaitListStatus.REJECTED) }
    }

    /** @suppress */
    // handle people getting kicked from meeting
    @Suppress("unused")
    suspend fun onRemovedFromMeeting(isKickAll: Boolean) {
        // A kick of this participant alone and a kick of everyone share this teardown. Only the
        // listener notification at the end differs.
        RtkLogger.info("self::removed from meeting::isKickAll ? $isKickAll")
        // trigger internalEvents to disconnect webRTC/udp connection
        internalEventsEmitter.emitEvent { it.disconnectMedia() }
        sockratesSocketService.disconnect()
        // Kick-all is reported as meeting ended through the event controller, so self listeners
        // get no onRemovedFromMeeting in that case.
        if (isKickAll) {
            eventController.triggerEvent(RtkEventType.OnMeetingEnded)
        } else {
            emitEvent {
                onRemovedFromMeeting()
            }
        }
    }

    /** The current [RtkSelfParticipant] instance. */
    val self: RtkSelfParticipant
        get() = selfParticipant

    /** Turns off the local audio transmission by muting the self audio.
     * If the room is not joined yet, the "onAudioUpdate" method of [RtkSelfEventListener] is called after the audio is muted.
     * If the audio cannot be muted then an audio error is returned.
     * @return An AudioError is returned if the audio cannot be muted. */
    suspend fun disableAudio(): Result<Unit, AudioError> {
        RtkLogger.info("RealtimeKitSelf.disableAudio")

        // The preset check comes first, so a participant without audio publish rights gets
        // PresetPermissionDenied even when already muted.
        if (!canPublishAudio()) {
            RtkLogger.info("SelfController.disableAudio::permission denied")
            return Result.Failure(AudioError.PresetPermissionDenied)
        }
        if (!selfParticipant.audioEnabled) {
            return Result.Success(Unit)
        }
        try {
            // The SFU call happens whether or not the room is joined. Before sfuUtils is assigned
            // this returns a failure, not a local-only mute.
            val muteSelfAudioResponse = sfuUtils?.muteSelfAudio()
            if (muteSelfAudioResponse != true) {
                return Result.Failure(AudioError.AudioOperationFailed())
            }
        } catch (ex: Exception) {
            return Result.Failure(AudioError.AudioOperationFailed(ex.message))
        }
        // After join, this method neither clears _audioEnabled nor emits onAudioUpdate; it does
        // both only before join.
        if (!_roomJoined) {
            selfParticipant._audioEnabled = false
            emitEvent { onAudioUpdate(false) }
            participantController.onAudioUpdate(selfParticipant)
        }

        return Result.Success(Unit)
    }

    /** Turns on the local audio transmission enabling outgoing audio data flow.
     * If the room is not joined yet, the "onAudioUpdate" method of [RtkSelfEventListener] is called.
     * If an audio track cannot be enabled (for example, the DevicePermissionDenied) then a AudioError is returned.
     * @return An AudioError is returned if the device permission is denied or the audio cannot be unmuted. */
    suspend fun enableAudio(): Result<Unit, AudioError> {
        RtkLogger.info("RealtimeKitSelf.enableAudio")

        if (!canPublishAudio()) {
            RtkLogger.info("SelfController.enableAudio::permission denied")
            return Result.Failure(AudioError.PresetPermissionDenied)
        }
        if (selfParticipant.audioEnabled) {
            RtkLogger.info("SelfController.enableAudio::already enabled")
            return Result.Success(Unit)
        }

        // check if microphone permission is granted, if not undetermined - request it
        if (!permissionController.isPermissionGranted(PermissionType.MICROPHONE)) {
            if (permissionController.isPermissionUndetermined(PermissionType.MICROPHONE)) {
                RtkLogger.info("SelfController.enableAudio::microphone permission undetermined, requesting")
                val permissionGranted = permissionController.askPermissions(audioEnabled = true, videoEnabled = false)
                if (!permissionGranted) {
                    RtkLogger.info("SelfController.enableAudio::microphone permission denied after request")
                    return Result.Failure(AudioError.DevicePermissionDenied)
                }
            } else {
                RtkLogger.info("SelfController.enableAudio::microphone permission previously denied")
                return Result.Failure(AudioError.DevicePermissionDenied)
            }
        }

        RtkLogger.debug("SelfController.enableAudio::room joined ? $_roomJoined")

        // Before join, enabling audio is only recorded and announced locally; no SFU call is made,
        // so a null sfuUtils does no harm here.
        if (!_roomJoined) {
            selfParticipant._audioEnabled = true
            emitEvent { onAudioUpdate(true) }
            participantController.onAudioUpdate(selfParticipant)
            return Result.Success(Unit)
        }
        try {
            val unmuteSelfAudioResponse = sfuUtils?.unmuteSelfAudio()
            if (unmuteSelfAudioResponse != true) {
                return Result.Failure(AudioError.AudioOperationFailed())
            }
        } catch (ex: Exception) {
            return Result.Failure(AudioError.AudioOperationFailed(ex.message))
        }

        return Result.Success(Unit)
    }

    private fun isScreenShareAllowedByPreset(): Boolean {
        // In webinar and livestream meetings, stage status alone decides, and the preset's
        // screenshare permission is not consulted. Other meeting types use the preset permission
        // alone.
        return when (meetingType) {
            RtkMeetingType.WEBINAR,
            RtkMeetingType.LIVESTREAM,
            -> {
                // only allow screen share if participant has been promoted to stage
                selfParticipant.stageStatus == StageStatus.ON_STAGE
            }
            else -> {
                // check preset permission for screen share
                selfParticipant.permissions.media.screenshare ==
                    MediaPermission.ALLOWED
            }
        }
    }

    /** Checks if the user is permitted to share their screen. Returns `true` if the user has permission to enable screen share, otherwise returns `false`.
     * @return `true` if screen share is allowed, `false` otherwise. */
    fun canEnableScreenShare(): Boolean {
        if (isScreenShareAllowedByPreset()) {
            // A missing userConfig or maxScreenShareCount counts as 0, which never allows sharing.
            // With a limit of 2, one active sharer gives true and two give false.
            if (participantController.screenShareParticipants.size <
                (selfParticipant.permissions.userConfig?.maxScreenShareCount ?: 0)
            ) {
                return true
            }
        }
        RtkLogger.info("RealtimeKitSelf.enableScreenshare not allowed")
        return false
    }

    /** Requests to enable screen share. Returns a [ScreenShareError] if screen share is not supported for the meeting type,
     * not permitted by the preset, or the maximum number of active screen shares is reached. Otherwise, if the room is
     * joined, the screen capture is started, and `null` is returned. */
    fun enableScreenshare(): ScreenShareError? {
        RtkLogger.info("RealtimeKitSelf.enableScreenshare")
        if (!RtkUtils.getSupportsVideoProduction(meetingType)) {
            RtkLogger.info("RealtimeKitSelf.enableScreenshare::cannot share screen in a $meetingType")
            return ScreenShareError.UnsupportedForMeetingType(meetingType)
        }
        if (!isScreenShareAllowedByPreset()) {
            RtkLogger.info("RealtimeKitSelf.enableScreenshare::preset permission denied")
            return ScreenShareError.PresetPermissionDenied
        }
        // check if the maximum number of active screen shares has been reached
        val maxAllowedScreenshares = selfParticipant.permissions.userConfig?.maxScreenShareCount ?: 0
        // Same limit as canEnableScreenShare. With the default of 0, every request fails here and
        // reports a maximum of 0.
        if (participantController.screenShareParticipants.size >= maxAllowedScreenshares) {
            RtkLogger.info("RealtimeKitSelf.enableScreenshare::max ")
            return ScreenShareError.MaxActiveScreenSharesReached(maxAllowedScreenshares)
        }
        // if local user has joined media room then
        if (_roomJoined) {
            // The coroutine is launched from the capturer's callback, so it runs only once capture
            // has actually started.
            capturer.start {
                scope.launch(block = SelfControllerEnableScreenshareClosure1x1(this@SelfController))
            }
        }
        return null
    }

    /** Disable ScreenShare. */
    fun disableScreenshare() {
        RtkLogger.info("RealtimeKitSelf.disableScreenshare")
        // Unlike enabling, stopping does not check _roomJoined or any permission. The stop
        // callback is always requested.
        capturer.stop {
            scope.launch(block = SelfControllerDisableScreenshareClosure1x1(this@SelfController))
        }
    }

    /** Checks if the user has permission to publish audio. Returns `true` if the user has permission to publish audio, `false` otherwise.
     * @return `true` if the user can publish audio, `false` otherwise. */
    fun canPublishAudio(): Boolean {
        // Group calls and audio rooms use the preset flag alone. Every other meeting type also
        // weighs the current stage status.
        return when (meetingType) {
            RtkMeetingType.GROUP_CALL,
            RtkMeetingType.AUDIO_ROOM,
            -> {
                selfParticipant.permissions.media.canPublishAudio
            }
            else -> {
                selfParticipant.permissions.canPublishAudio(stageStatus = selfParticipant.stageStatus)
            }
        }
    }

    /** Checks if the user has permission to publish video. Returns `true` if the user has permission to publish video, `false` otherwise.
     * @return `true` if the user can publish video, `false` otherwise. */
    fun canPublishVideo(): Boolean {
        return when (meetingType) {
            RtkMeetingType.GROUP_CALL,
            RtkMeetingType.AUDIO_ROOM,
            -> {
                selfParticipant.permissions.media.canPublishVideo
            }
            else -> {
                selfParticipant.permissions.canPublishVideo(stageStatus = selfParticipant.stageStatus)
            }
        }
    }

    /** Pauses the video transmission by muting the self video.
     * If successful, only then onVideoUpdate of [RtkSelfEventListener] gets called.
     * @return A [VideoError] is returned if the video cannot be muted or video is unsupported for the meeting type. */
    suspend fun disableVideo(): Result<Unit, VideoError> {
        RtkLogger.info("RealtimeKitSelf.disableVideo")
        if (!RtkUtils.getSupportsVideoProduction(meetingType)) {
            RtkLogger.info("RealtimeKitSelf.disableVideo::cannot disable video in a $meetingType")
            return Result.Failure(
                VideoError.UnsupportedForMeetingType(meetingType)
            )
        }
        // Unlike disableAudio, there is no preset check here, so a participant who has lost
        // publish rights can still turn video off.
        if (!selfParticipant.videoEnabled) {
            RtkLogger.info("RealtimeKitSelf::disableVideo::video is already disabled")
            return Result.Success(Unit)
        }
        try {
            // There is no _roomJoined branch for video. Both disable and enable need sfuUtils, and
            // before it is assigned they fail.
            val muteSelfVideoResponse = sfuUtils?.muteSelfVideo()
            if (muteSelfVideoResponse != true) {
                return Result.Failure(VideoError.VideoOperationFailed())
            }
        } catch (ex: Exception) {
            return Result.Failure(VideoError.VideoOperationFailed(ex.message))
        }
        // Local state is changed only after the SFU call succeeds. The track is cleared with the
        // flag, so listeners never see a disabled participant with a live track.
        selfParticipant._videoEnabled = false
        selfParticipant._videoTrack = null
        emitEvent { onVideoUpdate(false) }
        participantController.onVideoUpdate(selfParticipant)

        return Result.Success(Unit)
    }

    val selfPreview: VideoView?
        /** Returns the self-preview video view, or `null` if the meeting type does not support video production.
         * @return The self-preview [VideoView]. */
        get() {
            if (!RtkUtils.getSupportsVideoProduction(meetingType)) {
                RtkLogger.warn(
                    "SelfController::getSelfPreview::cannot create selfPreview in a $meetingType meeting",
                )
                return null
            }
            return videoUtils.selfPreview
        }

    /** Enables the video transmission by unmuting the self video.
     * If successful, only then onVideoUpdate of [RtkSelfEventListener] gets called.
     * If an error case, like not receiving permission or camera dead, the error value will be returned .
     * @return A [VideoError] is returned if the device-permission is denied or the video cannot be unmuted. */
    suspend fun enableVideo(): Result<Unit, VideoError> {
        RtkLogger.info("RealtimeKitSelf.enableVideo")
        if (!RtkUtils.getSupportsVideoProduction(meetingType)) {
            RtkLogger.info("RealtimeKitSelf::enableVideo::cannot enable video in a $meetingType")
            return Result.Failure(
                VideoError.UnsupportedForMeetingType(meetingType)
            )
        }

        if (!canPublishVideo()) {
            RtkLogger.info("RealtimeKitSelf.enableVideo::not permitted")
            return Result.Failure(VideoError.PresetPermissionDenied())
        }
        if (selfParticipant.videoEnabled) {
            RtkLogger.info("RealtimeKitSelf.enableVideo::already enabled")
            return Result.Success(Unit)
        }

        // check if camera permission is granted, if not undetermined - request it
        if (!permissionController.isPermissionGranted(PermissionType.CAMERA)) {
            if (permissionController.isPermissionUndetermined(PermissionType.CAMERA)) {
                RtkLogger.info("RealtimeKitSelf.enableVideo::camera permission undetermined, requesting")
                val permissionGranted = permissionController.askPermissions(audioEnabled = false, videoEnabled = true)
                if (!permissionGranted) {
                    RtkLogger.info("RealtimeKitSelf.enableVideo::camera permission denied after request")
                    return Result.Failure(VideoError.DevicePermissionDenied())
                }
            } else {
                RtkLogger.info("RealtimeKitSelf.enableVideo::camera permission previously denied")
                return Result.Failure(VideoError.DevicePermissionDenied())
            }
        }

        // Set before the SFU call. Every failure path below resets it, so the flag stays true
        // afterwards only on success.
        selfParticipant._videoEnabled = true

        try {
            val unmuteSelfVideoResponse = sfuUtils?.unmuteSelfVideo()

            if (unmuteSelfVideoResponse != true) {
                selfParticipant._videoEnabled = false
                return Result.Failure(VideoError.VideoOperationFailed())
            }
        } catch (ex: Exception) {
            selfParticipant._videoEnabled = false
            return Result.Failure(VideoError.VideoOperationFailed(ex.message))
        }

        // Local video is resumed only after the SFU accepted the unmute.
        mediaUtils.resumeVideo()

        emitEvent { onVideoUpdate(true) }

        participantController.onVideoUpdate(selfParticipant)

        return Result.Success(Unit)
    }

    /** Changes the audio device in use for the connection. Sets the current audio device in use to a specified audio device.
     * The onAudioDeviceChanged method of [RtkSelfEventListener] is called afterwards.
     * @property value The audio device to transmit. */
    fun setDevice(rtkAudioDevice: AudioDevice) {
        RtkLogger.info("RealtimeKitSelf.setDevice.audio.${rtkAudioDevice.type.displayName}")
        mediaUtils.setAudioDevice(rtkAudioDevice)
        emitEvent {
            onAudioDeviceChanged(rtkAudioDevice)
        }
    }

    /** Lists the available audio devices on this machine. The self participant model can be used to access this method.
     * @return The available audio devices list. */
    val audioDevices: List<AudioDevice>
        get() = mediaUtils.getAudioDevices()

    /** Lists the selected audio device to transmit. The self participant model can be used to access this method. */
    val selectedAudioDevice: AudioDevice?
        get() = mediaUtils.getSelectedAudioDevice()

    val videoDevices: List<VideoDevice>
        get() {
            if (!RtkUtils.getSupportsVideoProduction(meetingType)) {
                RtkLogger.error(
                    "RealtimeKitSelf::getVideoDevices::video devices not available in a $meetingType meeting",
                )
                return emptyList()
            }
            return mediaUtils.getVideoDevices()
        }

    /** Changes the video device in use for the connection. Sets the current video device in use to a specified video device.
     * If permitted, the onVideoDeviceChanged method of [RtkSelfEventListener] is called with the selected video device.
     * @property value The video device to transmit.*/
    fun setDevice(rtkVideoDevice: VideoDevice) {
        // Changing the camera is silently ignored without publish rights. Audio device changes
        // have no such check.
        if (!canPublishVideo()) {
            RtkLogger.info("RealtimeKitSelf.setDevice::not permitted")
            return
        }
        RtkLogger.info("RealtimeKitSelf.setDevice.video.$rtkVideoDevice")
        mediaUtils.setVideoDevice(rtkVideoDevice)
        emitEvent {
            onVideoDeviceChanged(
                videoDevice = selectedVideoDevice ?: VideoDevice(
                    "",
                    VideoDeviceType.UNKNOWN,
                    CameraType.UNKNOWN,
                ),
            )
        }
    }

    /** Lists the selected video device to use for the underlying publish-connection.
     * The self participant model can be used to access this method.
     * @return The selected video device. */
    val selectedVideoDevice: VideoDevice?
        get() {
            if (!RtkUtils.getSupportsVideoProduction(meetingType)) {
                RtkLogger.warn(
                    "RealtimeKitSelf::getSelectedVideoDevice::video devices not available in a $meetingType meeting",
                )
                return null
            }
            return mediaUtils.getSelectedVideoDevice()
        }

    /**
     * Every emit is followed by onUpdate(selfParticipant), so each call gives listeners two
     * notifications. A caller that itself emits onUpdate delivers it twice.
     */
    @Suppress("RedundantVisibilityModifier")
    public override fun emitEvent(event: RtkSelfEventListener.() -> Unit) {
        super.emitEvent(event)
        // also notify listeners of the updated self participant
        super.emitEvent {
            it.onUpdate(selfParticipant)
        }
    }

    @Suppress("unused")
    private fun handleSocketServiceEvent(event: Int, payload: ByteArray?) {
        if (event == RoomSocketEvent.KICK.id) {
            RtkLogger.info("SelfController::handleSocketServiceEvent::self kicked", mapOf("id" to selfParticipant.id))
            // Launched because onRemovedFromMeeting suspends and this socket callback does not.
            // Local media is disposed before the socket and media teardown begins.
            scope.launch {
                mediaUtils.dispose()
                onRemovedFromMeeting(false)
            }
        } else if (event == RoomSocketEvent.KICK_ALL.id) {
            RtkLogger.info("SelfController::handleSocketServiceEvent::KICK ALL,meeting ended")
            scope.launch {
                mediaUtils.dispose()
                onRemovedFromMeeting(true)
            }
        } else if (event == PresetSocketEvent.UPDATE_USER_PRESET.id) {
            RtkLogger.info("SelfController::handleSocketServiceEvent::preset updated")
            if (payload != null) {
                val updatedPreset = UpdatePeersPresetResponse.ADAPTER.decode(payload)
                for (updatedPeerPreset in updatedPreset.update_peers_presets) {
                    // Only entries whose user_ids equals this participant's userId apply; entries
                    // for others are skipped. If several entries match, each is applied in order
                    // and the last one wins.
                    if (updatedPeerPreset.user_ids == selfParticipant.userId) {
                        RtkLogger.info("SelfController::handleSocketServiceEvent::preset update for self")
                        updatedPeerPreset.patch?.let {
                            RtkLogger.info("SelfController::handleSocketServiceEvent::chat patch:: $it")
                            // Only the public chat part of the patch is applied. Any other part of
                            // a patch is only logged.
                            val publicChat = it.chat?.public_
                            if (publicChat != null) {
                                // Fields missing from the patch become false, not unchanged.
                                // canPinMessage is not carried by the patch and keeps its current
                                // value.
                                val chatPermissions = ChatPermissions(
                                    canSend = publicChat.can_send ?: false,
                                    canSendText = publicChat.text ?: false,
                                    canSendFiles = publicChat.files ?: false,
                                    canPinMessage = selfParticipant.permissions.chat.canPinMessage,
                                )
                                // The copy replaces only the chat permissions; media and other
                                // permissions stay as they were.
                                val selfPermissions = selfParticipant.permissions.copy(chat = chatPermissions)
                                selfParticipant.updatePermissions(selfPermissions)
                                // send onPermissionUpdated event
                                emitEvent { onPermissionsUpdated(selfParticipant.permissions) }
                            } else {
                                RtkLogger.info("SelfController::handleSocketServiceEvent::something is null for public chat patch")
                            }
                        } ?: RtkLogger.info("SelfController::handleSocketServiceEvent::null patch update for self")
                    }
                }
            } else {
                RtkLogger.info("SelfController::handleSocketServiceEvent::null payload for preset update")
            }
        }
    }

    internal var screenshareInitInProgress = false

    /** @suppress */
    fun onScreenShareStarted(screenShareTrack: VideoTrack?) {
        // The track is set before the flag and events, so listeners that read the participant on
        // update already see it.
        selfParticipant._screenShareTrack = screenShareTrack
        selfParticipant._screenShareEnabled = true
        emitEvent {
            onScreenShareUpdate(isEnabled = true)
        }
        participantController.dispatchParticipantUpdate(selfParticipant.id) {
            it.onScreenShareUpdate(selfParticipant, isEnabled = true)
        }
    }

    /** @suppress */
    fun onScreenShareStopped() {
        // The track is dropped together with the flag, so no listener sees screen share off with a
        // track still attached.
        selfParticipant._screenShareTrack = null
        selfParticipant._screenShareEnabled = false
        emitEvent {
            onScreenShareUpdate(isEnabled = false)
        }
        participantController.dispatchParticipantUpdate(selfParticipant.id) {
            it.onScreenShareUpdate(selfParticipant, isEnabled = false)
        }
    }

    /** @suppress */
    fun onPinned() {
        // The flag change and both notifications happen inside the launched coroutine, so
        // _isPinned can still be unchanged when onPinned returns.
        scope.launch {
            selfParticipant._isPinned = true
            participantController.dispatchParticipantUpdate(selfParticipant.id) {
                it.onPinned(selfParticipant)
            }
            emitEvent {
                onPinned()
            }
        }
    }

    /** @suppress */
    fun onUnpinned() {
        scope.launch {
            selfParticipant._isPinned = false
            participantController.dispatchParticipantUpdate(selfParticipant.id) {
                it.onUnpinned(selfParticipant)
            }
            emitEvent {
                onUnpinned()
            }
        }
    }

    /**
     * Send join_room request on socket and return the self socket peer
     * 1. Extract room_uuid from meta (empty if unavailable)
     * 2. Create Peer proto : peerId, userId, name, customParticipantId and picture of the self participant
     * 3. Create JoinRoomRequest proto : Peer proto and room_uuid
     * 4. Send encoded payload on socket
     * 5. Decode response and pass the room peers to the participant controller
     */
    suspend fun joinSocketRoomExt(): Peer {
        RtkLogger.info("SelfController.joinSocketRoomExt")
        // Any failure reading roomUuid falls back to an empty string, and the join request is
        // still sent.
        val roomUuid = try { metaController.roomUuid } catch (ex: Exception) { "" }
        val peer = Peer(
            peer_id = selfParticipant.id,
            user_id = selfParticipant.userId,
            name = selfParticipant.name,
            custom_participant_id = selfParticipant.customParticipantId,
            picture = selfParticipant.picture,
        )
        val joinRoomRequest = JoinRoomRequest(
            peer = peer,
            room_uuid = roomUuid,
        )

        val joinRoomRequestPayload = JoinRoomRequest.ADAPTER.encode(value = joinRoomRequest)

        val joinRoomResponsePayload = sockratesSocketService.request(
            event = RoomSocketEvent.JOIN_ROOM.id,
            payload = joinRoomRequestPayload,
        )
        // A missing response or a response without a peer throws. The room peer list is then never
        // fetched.
        if (joinRoomResponsePayload == null) {
            RtkLogger.error("SelfController.joinSocketRoomExt::socket response is null")
            throw Exception("Failed to join socket room")
        }
        val joinRoomResponse = PeerInfoResponse.ADAPTER.decode(joinRoomResponsePayload)
        val selfSocketPeer = joinRoomResponse.peer
        if (selfSocketPeer == null) {
            RtkLogger.error("SelfController.joinSocketRoomExt::selfSocketPeer is null")
            throw Exception("Failed to join socket room")
        }
        // Failing to fetch room peers does not fail the join. The self peer is still returned, and
        // the participant controller just receives no peer list.
        val roomPeers = getRoomPeersNonPaginated()
        if (roomPeers != null) {
            participantController.handleSocketPeers(peers = roomPeers)
        }
        return selfSocketPeer
    }

    private suspend fun getRoomPeersNonPaginated(): List<Peer>? {
        // A null response means no peers were delivered, and the caller treats it as such.
        val response = sockratesSocketService.request(event = RoomSocketEvent.GET_ROOM_PEERS_INFO.id)
        if (response == null) {
            RtkLogger.warn("SelfController.getRoomPeersNonPaginated::socket response is null")
            return null
        }
        // A payload that cannot be decoded is logged and treated like a missing response instead
        // of ending the join.
        val roomPeers = try {
            RoomPeersInfoResponse.ADAPTER.decode(response)
        } catch (e: Exception) {
            RtkLogger.warn("SelfController.getRoomPeersNonPaginated::decode RoomPeersInfoResponse failed")
            null
        }
        return roomPeers?.peers
    }
}
