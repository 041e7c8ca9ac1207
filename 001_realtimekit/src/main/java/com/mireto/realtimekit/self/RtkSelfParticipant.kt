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

import kotlin.ReplaceWith

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * The RtkSelfParticipant class represents a self participant in the RealtimeKit.
 * This is similar to RtkParticipant, i.e. a remote participant, except a self participant also have access to their own permissions and media preview.
 *
 * @property participantInfo PatricipantInfo containing data about the self participant.
 * @property selfController SelfController object allowing the user to interact with the self participant
 */
class RtkSelfParticipant internal constructor(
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
) : RtkMeetingParticipant(id, userId, name, picture, isHost, customParticipantId, flags, presetName, participantInfo.presetInfo.permissions.host, participantController, hostController) {

    /**
     * Overridden as a var so setDisplayName can update the name locally.
     */
    override var name: String = name

    /**
     * MainScope, so every result callback passed to the media methods is delivered on the main
     * thread.
     */
    private val clientResultScope = MainScope()

    /**
     * This internal field stores the current permissions assigned to the participant.
     */
    private var _permissions: SelfPermissions = participantInfo.presetInfo.permissions

    /**
     * Info about the joined room's preset.
     */
    val presetInfo = participantInfo.presetInfo

    /**
     * This internal field tracks the wait list status of the participant for the current stage.
     */
    internal var _waitListStatus = WaitListStatus.NONE

    /**
     * An RtkDesignToken containing UI themes for Prebuilt components.
     *
     * See [RtkDesignToken] for more information.
     */
    val designToken = participantInfo.presetInfo.ui

    /**
     * Identifier for the locally joined participant.
     */
    override val id: String
        get() = metaController.peerId

    /**
     * Indicates whether the locally joined participant has joined the remote room.
     */
    val roomJoined: Boolean
        get() = selfController._roomJoined
    /**
     * Read live from selfController on each access, not cached here.
     */
    internal val socketJoined: Boolean
        get() = selfController._socketJoined

    /**
     * Returns the permission flags associated to a self participant.
     */
    val permissions: SelfPermissions
        get() = _permissions

    /**
     * Returns the current wait list status of the [RtkSelfParticipant].
     * This pertains to the waiting room feature from the user's perspective.
     */
    val waitListStatus: WaitListStatus
        get() = _waitListStatus

    /**
     * Property that provides the status of the self participant's audio.
     */
    override val audioEnabled: Boolean
        get() = _audioEnabled

    /**
     * Set from inside the module as the audio state changes; false until audio is enabled.
     */
    internal var _audioEnabled: Boolean = false

    /**
     * Property that provides the status of the self participant's video.
     */
    override val videoEnabled: Boolean
        get() = _videoEnabled
    /**
     * Set from inside the module as the video state changes; false until video is enabled.
     */
    internal var _videoEnabled: Boolean = false

    /**
     * Returns whether the self participant is pinned or not.
     */
    override val isPinned: Boolean
        get() = _isPinned
    /**
     * Set from inside the module as the pin state changes; false until pinned.
     */
    internal var _isPinned: Boolean = false

    /**
     * Checks if the self participant has enabled camera permission or not.
     *
     * @return true if the camera permission is enabled, false otherwise
     */
    fun isCameraPermissionGranted(): Boolean {
        return permissionController.isPermissionGranted(PermissionType.CAMERA)
    }

    /**
     * Checks if the self participant has enabled microphone permission or not.
     *
     * @return true if the microphone permission is enabled, false otherwise
     */
    fun isMicrophonePermissionGranted(): Boolean {
        return permissionController.isPermissionGranted(PermissionType.MICROPHONE)
    }

    /**
     * Enables audio for the self participant.
     */
    fun enableAudio(onResult: ((AudioError?) -> Unit)) {
        // Work is queued on serialScope so enable/disable calls for audio and video run one at a
        // time, in call order. The result callback is then dispatched through clientResultScope
        // (MainScope), so onResult runs on the main thread.
        serialScope.launch {
            val error = selfController.enableAudio()
            CoroutineUtils.dispatchResult(clientResultScope, error, onResult)
        }
    }

    /**
     * Disables audio for the self participant.
     */
    fun disableAudio(onResult: ((AudioError?) -> Unit)) {
        serialScope.launch {
            val error = selfController.disableAudio()
            CoroutineUtils.dispatchResult(clientResultScope, error, onResult)
        }
    }

    /**
     * Enables video for the self participant.
     */
    fun enableVideo(onResult: ((VideoError?) -> Unit)) {
        serialScope.launch {
            val error = selfController.enableVideo()
            CoroutineUtils.dispatchResult(clientResultScope, error, onResult)
        }
    }

    /**
     * Disables video for the self participant.
     */
    fun disableVideo(onResult: ((VideoError?) -> Unit)) {
        serialScope.launch {
            val error = selfController.disableVideo()
            CoroutineUtils.dispatchResult(clientResultScope, error, onResult)
        }
    }

    /**
     * Returns true if `enableScreenShare()` call will succeed.
     */
    fun canEnableScreenShare(): Boolean {
        return selfController.canEnableScreenShare()
    }

    /**
     * Enables screen sharing for self participant.
     */
    fun enableScreenShare(onResult: ((ScreenShareError?) -> Unit)) {
        serialScope.launch {
            val error = selfController.enableScreenshare()
            // The error from enableScreenshare is handed to onResult on the main thread through
            // clientResultScope.
            clientResultScope.launch(block = RtkSelfParticipantEnableScreenShareClosure1x1(onResult, error))
        }
    }

    @Deprecated(
        message = "Use enableScreenShare(onResult) to receive the result of the operation.",
        replaceWith = ReplaceWith("enableScreenShare(onResult = {})")
    )
    /**
     * Calls the controller directly on the caller's thread, without serialScope. It is not ordered
     * with the queued media operations.
     */
    fun enableScreenShare(): ScreenShareError? {
        return selfController.enableScreenshare()
    }

    /**
     * Returns a `boolean` representing whether the self participant can join the stage or not.
     *
     * @return A boolean than describes whether the self participant can join the stage.
     */
    fun canJoinStage(): Boolean {
        // Permissions are read through the property, so a later updatePermissions call is
        // reflected.
        val videoProductionPermission = permissions.media.video.permission
        val audioProductionPermission = permissions.media.audioPermission

        val permissions = listOf(
            videoProductionPermission,
            audioProductionPermission
        )

        // True if either video or audio production is ALLOWED; one is enough to join the stage.
        return permissions.any { it == MediaPermission.ALLOWED }
    }

    /**
     * Returns a `boolean` representing whether the self participant can request to join the stage or not.
     *
     * @return A boolean than describes whether the self participant can request to join the stage.
     */
    fun canRequestToJoinStage(): Boolean {
        val videoProductionPermission = permissions.media.video.permission
        val audioProductionPermission = permissions.media.audioPermission

        val permissions = listOf(
            videoProductionPermission,
            audioProductionPermission
        )

        // True if either medium is CAN_REQUEST. A participant with one ALLOWED and one CAN_REQUEST
        // passes both this check and canJoinStage.
        return permissions.any { it == MediaPermission.CAN_REQUEST }
    }

    /**
     * Disables screen sharing for self participant.
     */
    fun disableScreenShare(onResult: ((ScreenShareError?) -> Unit)) {
        serialScope.launch {
            selfController.disableScreenshare()
            // onResult is called only after disableScreenshare has returned on serialScope.
            clientResultScope.launch(block = RtkSelfParticipantDisableScreenShareClosure1x1(onResult))
        }
    }

    @Deprecated(
        message = "Use disableScreenShare(onResult) to receive completion on the main thread.",
        replaceWith = ReplaceWith("disableScreenShare(onResult = {})")
    )
    /**
     * Queues the disable with no completion signal; callers cannot tell when it finished.
     */
    fun disableScreenShare() {
        serialScope.launch {
            selfController.disableScreenshare()
        }
    }

    /**
     * Returns an instance of [VideoView] which provides the ability to control and display the video stream of the self participant.
     */
    val selfPreview: VideoView?
        get() = selfController.selfPreview

    /**
     * A function that allows the display name of a participant to be changed during an on-going meeting.
     */
    fun setDisplayName(name: String) {
        serialScope.launch {
            // The name change is queued on serialScope, so it happens after earlier queued
            // operations, not when setDisplayName returns.
            this@RtkSelfParticipant.name = name
        }
    }

    /**
     *  Returns a list of all available audio devices for the self participant.
     *
     * @return A list of audio devices.
     */
    fun getAudioDevices(): List<AudioDevice> {
        return selfController.audioDevices
    }

    /**
     *  Returns a list of all available video devices for the self participant.
     */
    fun getVideoDevices(): List<VideoDevice> {
        return selfController.videoDevices
    }

    /**
     * Sets an audio device for the self participant.
     */
    fun setAudioDevice(rtkAudioDevice: AudioDevice) {
        // Unlike setVideoDevice, this runs immediately on the caller's thread rather than through
        // serialScope.
        selfController.setDevice(rtkAudioDevice)
    }

    /**
     * Sets a video device for the self participant.
     */
    fun setVideoDevice(rtkVideoDevice: VideoDevice) {
        serialScope.launch {
            selfController.setDevice(rtkVideoDevice)
        }
    }

    /**
     * Switches self participants video device from front to back or vice versa depending on the currently used device.
     */
    fun switchCamera() {
        val devices = getVideoDevices()
        // Picks the first device whose type differs from the selected one. If nothing is selected,
        // the comparison is against null and the first listed device is chosen. If every device
        // shares the selected type, nothing changes.
        val device = devices.firstOrNull { it.type != getSelectedVideoDevice()?.type }
        // setVideoDevice is asynchronous, so the new camera may not be active when switchCamera
        // returns.
        device?.let { setVideoDevice(it) }
    }

    /**
     * Gets the self participants currently selected video device.
     */
    fun getSelectedVideoDevice(): VideoDevice? {
        return selfController.selectedVideoDevice
    }

    /**
     * Gets the self participants currently selected audio device.
     */
    fun getSelectedAudioDevice(): AudioDevice? {
        return selfController.selectedAudioDevice
    }

    /**
     * Checks if the self participant can perform host controls on other participants.
     */
    fun canDoParticipantHostControls(): Boolean {
        // Blocks the calling thread until the check finishes on serialScope's context, so the
        // answer reflects every mutation already queued there. Calling this from code already
        // running on serialScope can deadlock if that context is single-threaded.
        return runBlocking {
            withContext(
                serialScope.coroutineContext,
                RtkSelfParticipantCanDoParticipantHostControlsClosure1x1(this@RtkSelfParticipant)
            )
        }
    }

    /**
     * Checks if the setup screen should be shown.
     */
    fun shouldShowSetupScreen(): Boolean {
        // Same pattern as canDoParticipantHostControls: the caller blocks until serialScope runs
        // the check, so state changes launched earlier are seen first.
        return runBlocking {
            withContext(
                serialScope.coroutineContext,
                RtkSelfParticipantShouldShowSetupScreenClosure1x1(this@RtkSelfParticipant)
            )
        }
    }

    /**
     * Determines whether the media room should be joined by the self participant.
     *
     * This function checks two conditions:
     * 1. Whether the `waitListStatus` property is set to `ACCEPTED`, indicating the participant
     *    has been accepted into the waiting list.
     * 2. Whether the self participant is currently on stage, as indicated by the stage status
     *    of the self participant in the `selfController`.
     *
     * @return `true` if the `waitListStatus` is `ACCEPTED` or the participant is on stage, otherwise `false`.
     */
    fun shouldJoinMediaRoom(): Boolean {
        // Either condition is enough. An accepted waitlist status lets the participant join even
        // when not on stage.
        return waitListStatus == WaitListStatus.ACCEPTED || selfController.self.stageStatus == StageStatus.ON_STAGE
    }

    /**
     * Replaces the whole permission set at once. Callers reading permissions see either the old or
     * the new object, never a mix.
     */
    internal fun updatePermissions(newPermissions: SelfPermissions) {
        _permissions = newPermissions
    }

}
