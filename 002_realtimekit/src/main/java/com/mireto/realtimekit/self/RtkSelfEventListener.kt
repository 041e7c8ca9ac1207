/*
 * Callback contract for events about the local participant: audio, video and screen-share toggles,
 * pinning, audio device lists and device switches, waiting-list status, removal from the meeting,
 * screen-share start failures and permission changes. Every method has an empty default body, so
 * an implementer overrides only the events it needs.
 */
package com.mireto.realtimekit.self

import com.mireto.realtimekit.events.ExternalEventListener
import com.mireto.realtimekit.media.AudioDevice
import com.mireto.realtimekit.media.VideoDevice
import com.mireto.realtimekit.network.info.SelfPermissions
import com.mireto.realtimekit.waitingroom.WaitListStatus

interface RtkSelfEventListener : ExternalEventListener {

    fun onMeetingRoomJoinedWithoutCameraPermission() {}

    fun onMeetingRoomJoinedWithoutMicPermission() {}

    fun onAudioUpdate(isEnabled: Boolean) {}

    fun onVideoUpdate(isEnabled: Boolean) {}

    fun onScreenShareUpdate(isEnabled: Boolean) {}

    fun onPinned() {}

    fun onUnpinned() {}

    fun onAudioDevicesUpdated(devices: List<AudioDevice>) {}

    fun onAudioDeviceChanged(audioDevice: AudioDevice) {}

    fun onVideoDeviceChanged(videoDevice: VideoDevice) {}

    fun onWaitListStatusUpdate(waitListStatus: WaitListStatus) {}

    fun onUpdate(participant: RtkSelfParticipant) {}

    fun onRemovedFromMeeting() {}

    /**
     * A caller that omits the reason passes the literal "unknown".
     */
    fun onScreenShareStartFailed(reason: String = "unknown") {}

    fun onPermissionsUpdated(permission: SelfPermissions) {}
}
