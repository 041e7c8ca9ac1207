/*
 * Models another meeting participant as seen from the local client, with its audio and video flags
 * and the host actions that target it. Setting either internal flag notifies listeners through
 * participantController, and the public properties only read those flags. Each host action checks
 * selfHostPermissions and returns a HostError when the permission is missing. Otherwise it
 * launches the hostController call on serialScope and returns null at once.
 */
package com.mireto.realtimekit.participants

import com.mireto.realtimekit.ParticipantFlags
import com.mireto.realtimekit.RtkMeetingParticipant
import com.mireto.realtimekit.host.HostError
import com.mireto.realtimekit.host.IHostController
import com.mireto.realtimekit.network.info.HostPermissions
import kotlinx.coroutines.launch

class RtkRemoteParticipant internal constructor(
    id: String,
    userId: String,
    name: String,
    picture: String?,
    isHost: Boolean,
    customParticipantId: String?,
    flags: ParticipantFlags,
    presetName: String,
    selfHostPermissions: HostPermissions,
    participantController: ParticipantController,
    hostController: IHostController
) : RtkMeetingParticipant(
    id,
    userId,
    name,
    picture,
    isHost,
    customParticipantId,
    flags,
    presetName,
    selfHostPermissions,
    participantController,
    hostController
) {
    internal var _audioEnabled = false
        set(value) {
            // The field is assigned before the event is emitted, so listeners that read
            // _audioEnabled see the new value. Every assignment emits, even one that repeats the
            // current value.
            field = value
            participantController.emitEvent {
                it.onAudioUpdate(this, _audioEnabled)
            }
        }

    override val audioEnabled: Boolean
        get() = _audioEnabled

    internal var _videoEnabled = false
        set(value) {
            field = value
            participantController.emitEvent {
                it.onVideoUpdate(this, _videoEnabled)
            }
        }

    override val videoEnabled: Boolean
        get() = _videoEnabled

    /**
     * With nothing pinned the left side is null and never equals id, so the result is false.
     */
    override val isPinned: Boolean
        get() = participantController.pinnedParticipant?.id == id

    /**
     * Null means the mute was launched, not that it finished. disableVideo and kick follow the
     * same pattern.
     */
    fun disableAudio(): HostError? {
        if (!selfHostPermissions.canMuteAudio) {
            return HostError.MuteAudioPermissionDenied()
        } else {
            serialScope.launch {
                hostController.muteAudio(id)
            }
        }
        return null
    }

    fun disableVideo(): HostError? {
        if (!selfHostPermissions.canMuteVideo) {
            return HostError.MuteVideoPermissionDenied()
        } else {
            serialScope.launch {
                hostController.muteVideo(id)
            }
        }
        return null
    }

    fun kick(): HostError? {
        if (!selfHostPermissions.canKickParticipant) {
            return HostError.KickPermissionDenied()
        } else {
            serialScope.launch {
                hostController.kickPeer(id)
            }
        }
        return null
    }
}
