package com.mireto.realtimekit.self

import com.mireto.realtimekit.events.ExternalEventListener
import com.mireto.realtimekit.media.AudioDevice
import com.mireto.realtimekit.media.VideoDevice
import com.mireto.realtimekit.network.info.SelfPermissions
import com.mireto.realtimekit.waitingroom.WaitListStatus

/**
 * Interface for receiving updates about the local participant ("self") in a meeting.
 *
 * Implement this interface to respond to changes in your local participant's state,
 * such as updates to audio/video settings or screen sharing status.
 * Each method provides specific information about the corresponding change.
 *
 * ```kotlin
 * val selfListener = object : RtkSelfEventListener {
 *    override fun onUpdate(participant: RtkSelfParticipant) {
 *       // Handle general participant updates
 *    }
 * }
 * ```
 */
interface RtkSelfEventListener : ExternalEventListener {
    /**
     * Called when the user joined a meeting without microphone permission
     * having been granted.
     *
     * Use this event to display appropriate status indicators or to show a
     * permission request prompt.
     */
    fun onMeetingRoomJoinedWithoutMicPermission() {}

    /**
     * Called when the user joined a meeting without camera permission
     * having been granted.
     */
    fun onMeetingRoomJoinedWithoutCameraPermission() {}

    /**
     * Called when the local audio (microphone) state changes.
     *
     * This event provides the participant's current audio state.
     *
     * @param isEnabled The new audio state. `true` if the participant's microphone is enabled (unmuted), `false` otherwise.
     */
    fun onAudioUpdate(isEnabled: Boolean) {}

    /**
     * Called when the local participant's video state changes.
     *
     * This event fires when the participant turns their camera on or off.
     *
     * @param isEnabled The new video state. `true` if video is enabled, `false` otherwise.
     */
    fun onVideoUpdate(isEnabled: Boolean) {}

    /**
     * Called when the local participant's screen sharing state changes.
     *
     * This event fires when screen sharing is started or stopped.
     *
     * @param isEnabled The new screen share state. `true` if screen sharing is enabled, `false` otherwise.
     */
    fun onScreenShareUpdate(isEnabled: Boolean) {}

    /**
     * Called when the local participant is pinned in the video layout.
     */
    fun onPinned() {}

    /**
     * Called when the local participant is unpinned from the video layout.
     */
    fun onUnpinned() {}

    /**
     * Called when the list of available audio devices changes.
     *
     * This event provides an updated list of audio devices currently available
     * to the local participant. This can be used to update UI elements that display
     * audio device options.
     *
     * @param devices The new list of available [AudioDevice]s.
     */
    fun onAudioDevicesUpdated(devices: List<AudioDevice>) {}

    /**
     * Called when the active audio device changes.
     *
     * @param audioDevice The currently selected [AudioDevice].
     */
    fun onAudioDeviceChanged(audioDevice: AudioDevice) {}

    /**
     * Called when the active video device changes.
     *
     * @param videoDevice The currently selected [VideoDevice].
     */
    fun onVideoDeviceChanged(videoDevice: VideoDevice) {}

    /**
     * Called when the local participant's waitlist status changes.
     *
     * @param waitListStatus The participant's current waitlist status.
     */
    fun onWaitListStatusUpdate(waitListStatus: WaitListStatus) {}

    /**
     * Called when the local participant's general state updates.
     *
     * @param participant The updated state of the local participant as a [RtkSelfParticipant] object.
     */
    fun onUpdate(participant: RtkSelfParticipant) {}

    /**
     * Called when the local participant is removed from a meeting.
     */
    fun onRemovedFromMeeting() {}

    /**
     * Called when the SDK is unable to start screen sharing.
     *
     * @param reason The reason for the failure.
     */
    fun onScreenShareStartFailed(reason: String = "unknown") { }

    /**
     * Called when the local participant's permissions are updated.
     *
     * @param permission The updated permissions.
     */
    fun onPermissionsUpdated(permission: SelfPermissions) {}
}
