package com.mireto.realtimekit.self

import com.mireto.realtimekit.ParticipantFlags
import com.mireto.realtimekit.RtkMeetingParticipant
import com.mireto.realtimekit.host.IHostController
import com.mireto.realtimekit.media.AudioDevice
import com.mireto.realtimekit.media.MediaPermission
import com.mireto.realtimekit.media.PermissionController
import com.mireto.realtimekit.media.PermissionType
import com.mireto.realtimekit.media.VideoDevice
import com.mireto.realtimekit.meta.IMetaController
import com.mireto.realtimekit.network.info.ParticipantInfo
import com.mireto.realtimekit.network.info.PresetInfo
import com.mireto.realtimekit.network.info.RtkDesignToken
import com.mireto.realtimekit.network.info.SelfPermissions
import com.mireto.realtimekit.participants.ParticipantController
import com.mireto.realtimekit.platform.VideoView
import com.mireto.realtimekit.self.errors.AudioError
import com.mireto.realtimekit.self.errors.ScreenShareError
import com.mireto.realtimekit.self.errors.VideoError
import com.mireto.realtimekit.stage.StageStatus
import com.mireto.realtimekit.utils.CoroutineUtils
import com.mireto.realtimekit.waitingroom.WaitListStatus
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * A subtype of RtkMeetingParticipant that represents ourselves.  Extra
 * information specific to the self is provided, such as whether the self
 * has microphone permissions, preview video etc.
 */
class RtkSelfParticipant(
    id: String,
    userId: String,
    name: String,
    picture: String?,
    isHost: Boolean,
    customParticipantId: String?,
    flags: ParticipantFlags,
    presetName: String,
    private val participantInfo: ParticipantInfo,
    internal val selfController: SelfController,
    private val metaController: IMetaController,
    private val permissionController: PermissionController,
    participantController: ParticipantController,
    hostController: IHostController
): RtkMeetingParticipant(
    id,
    userId,
    name,
    picture,
    isHost,
    customParticipantId,
    flags,
    presetName,
    hostPermissions = participantInfo.presetInfo.permissions.host,
    participantController,
    hostController
)
{
    /**
     * The self's display name.
     */
    override var name: String = name

    val roomJoined: Boolean get() = selfController._roomJoined

    /**
     * Peer id assigned to the self by the meta controller.
     */
    override val id: String
        get() = metaController.peerId

    private val clientResultScope = MainScope()

    /** Our preset permissions. */
    private var _permissions: SelfPermissions = participantInfo.presetInfo.permissions

    /**
     * Permission information related to the self, extracted
     * from the preset used by the local peer.
     */
    val permissions get() = _permissions

    /**
     * The information related to the current preset.
     */
    val presetInfo: PresetInfo = participantInfo.presetInfo

    /**
     * Starts as NONE. It is written from inside the module and read through `waitListStatus`.
     */
    internal var _waitListStatus: WaitListStatus = WaitListStatus.NONE

    /**
     * Our status in the meeting's waiting list.
     */
    val waitListStatus: WaitListStatus
        get() = _waitListStatus

    /**
     * Whether we have been granted permissions by the operating system to access the camera
     */
    fun isCameraPermissionGranted(): Boolean {
        // Asks the OS about the camera, which is separate from the preset's media permissions in
        // `permissions`.
        return permissionController.isPermissionGrated(PermissionType.CAMERA)
    }

    /**
     * Whether we have been granted permissions by the operating system to access the microphone
     */
    fun isMicrophonePermissionGranted(): Boolean {
        return permissionController.isPermissionGrated(PermissionType.MICROPHONE)
    }

    /**
     * UI design information from the preset.
     */
    val designToken: RtkDesignToken = participantInfo.presetInfo.ui

    /**
     * These start false and are written from inside the module. The overridden getters return them
     * as is.
     */
    internal var _audioEnabled = false
    internal var _videoEnabled = false
    internal var _isPinned: Boolean = false

    /**
     * Whether the microphone is currently active and broadcasting
     */
    override fun getAudioEnabled(): Boolean = this._audioEnabled

    /**
     * Whether the camera is currently active and broadcasting
     */
    override fun getVideoEnabled(): Boolean = this._videoEnabled

    /**
     * Whether we are pinned
     */
    override fun isPinned(): Boolean = this._isPinned

    /**
     * Enable our microphone. The outcome is passed to [onResult] on the main scope.
     */
    fun enableAudio(onResult: (AudioError?) -> Unit) {
        // Launching on the serial scope orders this call after earlier toggles and device changes
        // launched there. The result then goes to the main scope, so `onResult` runs there rather
        // than on the serial scope.
        this.getSerialScope().launch {
            val result = this@RtkSelfParticipant.selfController.enableAudio()
            CoroutineUtils.dispatchResult(this@RtkSelfParticipant.clientResultScope, result, onResult)
        }
    }

    /**
     * Disable our microphone.
     */
    fun disableAudio(onResult: (AudioError?) -> Unit) {
        // Runs in order with the other serial-scope calls. The result reaches `onResult` through
        // the main scope.
        this.getSerialScope().launch {
            val result = this@RtkSelfParticipant.selfController.disableAudio()
            CoroutineUtils.dispatchResult(this@RtkSelfParticipant.clientResultScope, result, onResult)
        }
    }

    /**
     * Enable our camera. The outcome is passed to [onResult] on the main scope.
     */
    fun enableVideo(onResult: (VideoError?) -> Unit) {
        // Runs in order with the other serial-scope calls. The result reaches `onResult` through
        // the main scope.
        this.getSerialScope().launch {
            val result = this@RtkSelfParticipant.selfController.enableVideo()
            CoroutineUtils.dispatchResult(this@RtkSelfParticipant.clientResultScope, result, onResult)
        }
    }

    /**
     * Disable our camera.
     */
    fun disableVideo(onResult: (VideoError?) -> Unit) {
        // Runs in order with the other serial-scope calls. The result reaches `onResult` through
        // the main scope.
        this.getSerialScope().launch {
            val result = this@RtkSelfParticipant.selfController.disableVideo()
            CoroutineUtils.dispatchResult(this@RtkSelfParticipant.clientResultScope, result, onResult)
        }
    }

    /**
     * Whether screen sharing can be enabled
     */
    fun canEnableScreenShare(): Boolean {
        return this.selfController.canEnableScreenShare()
    }

    /**
     * Start screen sharing. Returns an error if it could not be started.
     */
    fun enableScreenShare(): ScreenShareError? {
        // Runs on the caller's thread and returns at once, unlike `disableScreenShare`, which is
        // queued on the serial scope.
        return this.selfController.enableScreenshare()
    }

    /**
     * Whether we have the required permissions to join the stage immediately
     */
    fun canJoinStage(): Boolean {
        val videoProductionPermission = permissions.media.video.permission
        val audioProductionPermission = permissions.media.audioPermission

        // One ALLOWED medium is enough. For example, video ALLOWED with audio CAN_REQUEST gives
        // true here, and also true from `canRequestToJoinStage`.
        val canJoinStageWithoutRequest = listOf(videoProductionPermission, audioProductionPermission).any { it == MediaPermission.ALLOWED }
        return canJoinStageWithoutRequest
    }

    /**
     * Whether we have the required permissions to request a stage invite
     */
    fun canRequestToJoinStage(): Boolean {
        val videoProductionPermission = permissions.media.video.permission
        val audioProductionPermission = permissions.media.audioPermission

        // True when at least one of video or audio is CAN_REQUEST, even if the other is ALLOWED.
        val canRequestToJoinStageWithoutRequest = listOf(videoProductionPermission, audioProductionPermission).any { it == MediaPermission.CAN_REQUEST }
        return canRequestToJoinStageWithoutRequest
    }

    /**
     * Stop screen sharing.
     */
    fun disableScreenShare() {
        // Queued on the serial scope. No result or error is reported to the caller.
        this.getSerialScope().launch {
            this@RtkSelfParticipant.selfController.disableScreenshare()
        }
    }

    /**
     * A View capable of displaying the camera preview, or null if none is available.
     */
    fun getSelfPreview(): VideoView? {
        return this.selfController.selfPreview
    }

    /**
     * Set the display name of the self participant
     */
    fun setDisplayName(name: String) {
        // Applied on the serial scope
        this.getSerialScope().launch {
            // The write happens on the serial scope, so `name` can still hold the old value right
            // after `setDisplayName` returns.
            this@RtkSelfParticipant.name = name
        }
    }

    /**
     * returns a list of available Audio devices
     */
    fun getAudioDevices(): List<AudioDevice> = this.selfController.getAudioDevices()

    /**
     * returns a list of available Video Devices (cameras)
     */
    fun getVideoDevices(): List<VideoDevice> = this.selfController.getVideoDevices()

    /**
     * Change the current input and routing of Audio
     */
    fun setAudioDevice(rtkAudioDevice: AudioDevice) {
        // Applied on the caller's thread, unlike `setVideoDevice`, which goes through the serial
        // scope.
        this.selfController.setDevice(rtkAudioDevice)
    }

    /**
     * Change the currently active video input device (camera)
     */
    fun setVideoDevice(rtkVideoDevice: VideoDevice) {
        // Queued, so `getSelectedVideoDevice` may still return the previous camera right after
        // this call.
        this.getSerialScope().launch {
            this@RtkSelfParticipant.selfController.setDevice(rtkVideoDevice)
        }
    }

    /**
     * Helper method to switch to the first camera of a different type than the selected one
     */
    fun switchCamera() {
        // Takes the first device whose type differs from the selected one. With no selected
        // device, any device with a non-null type qualifies. If every device shares the selected
        // type, nothing changes.
        val videoDevice = getVideoDevices().firstOrNull { device ->
            getSelectedVideoDevice()?.type != device.type
        }
        if (videoDevice != null) {
            this.setVideoDevice(videoDevice)
        }
    }

    /**
     * The active video device
     */
    fun getSelectedVideoDevice(): VideoDevice? {
        return this.selfController.getSelectedVideoDevice()
    }

    /**
     * The active audio device
     */
    fun getSelectedAudioDevice(): AudioDevice? {
        return this.selfController.getSelectedAudioDevice()
    }

    /**
     * Synchronous method to check whether we should show the Participant Host controls in the UI
     */
    fun canDoParticipantHostControls(): Boolean = runBlocking {
        // Blocks the calling thread until the check has run in the serial scope's context and
        // returns its result.
        return@runBlocking withContext(getSerialScope().coroutineContext) {
            checkCanDoParticipantHostControls(this@RtkSelfParticipant)
        }
    }

    /**
     * Synchronous method to check whether we should show the setup screen
     */
    fun shouldShowSetupScreen(): Boolean = runBlocking {
        // Blocks the calling thread until the check has run in the serial scope's context and
        // returns its result.
        return@runBlocking withContext(getSerialScope().coroutineContext) {
            checkShouldShowSetupScreen(this@RtkSelfParticipant)
        }
    }

    /**
     * True if we have been accepted from the waiting list or are on stage.
     */
    fun shouldJoinMediaRoom(): Boolean {
        // Either condition alone is enough.
        return waitListStatus == WaitListStatus.ACCEPTED
                || selfController.self.stageStatus == StageStatus.ON_STAGE
    }

    /**
     * Replaces only the value behind `permissions`. `presetInfo` and `designToken` were captured
     * at construction, so after an update `presetInfo.permissions` can differ from `permissions`.
     */
    internal fun updatePermissions(newPermissions: SelfPermissions) {
        _permissions = newPermissions
    }

    override fun toMap(): Map<String, Any> {
        val data = hashMapOf<String, Any>()
        // Superclass entries go in first, so the keys set below replace any with the same name.
        data.putAll(super.toMap())

        data["selfPermissions"] = permissions.toMap()
        // Read at call time, so the map reflects the OS grant state when `toMap` is called.
        data["systemPermissions"] = hashMapOf(
            "isCameraPermissionGranted" to isCameraPermissionGranted(),
            "isMicrophonePermissionGranted" to isMicrophonePermissionGranted(),
        )

        return data
    }
}
