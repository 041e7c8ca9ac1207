/*
 * Holds one meeting participant's identity, media and stage state, and routes listener, pin and
 * view requests to ParticipantController and IHostController. The underscore-prefixed fields and
 * producers can be changed within the module, and public getters expose them read-only. Pin and
 * unpin check selfHostPermissions right away, then queue the host call on a single-threaded scope.
 * The view getters consult the controller only while the matching enabled flag is true.
 */
package com.mireto.realtimekit

import com.mireto.realtimekit.host.HostError
import com.mireto.realtimekit.host.IHostController
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerState
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerType
import com.mireto.realtimekit.network.info.HostPermissions
import com.mireto.realtimekit.participants.ParticipantController
import com.mireto.realtimekit.participants.RtkParticipantUpdateListener
import com.mireto.realtimekit.platform.VideoView
import com.mireto.realtimekit.stage.StageStatus
import com.shepeliev.webrtckmp.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers

abstract class RtkMeetingParticipant internal constructor(
    open val id: String,
    open val userId: String,
    open val name: String,
    open val picture: String?,
    open val isHost: Boolean,
    open val customParticipantId: String?,
    open val flags: ParticipantFlags,
    open val presetName: String,
    protected val selfHostPermissions: HostPermissions,
    internal val participantController: ParticipantController,
    internal val hostController: IHostController,
) {
    /**
     * At most one ProducerState per ProducerType, because later puts for the same type replace the
     * earlier entry.
     */
    internal val producers = mutableMapOf<ProducerType, ProducerState>()
    /**
     * Starts as OFF_STAGE until code in the module assigns it, and stageStatus exposes it
     * read-only.
     */
    internal var _stageStatus: StageStatus =
        StageStatus.OFF_STAGE

    val stageStatus: StageStatus
        get() = _stageStatus

    /**
     * Defaults to false here, and because it is open, subclasses may override it; getVideoView
     * checks videoEnabled the same way.
     */
    open val audioEnabled: Boolean = false
    internal var _videoTrack: VideoTrack? = null
    open val videoEnabled: Boolean = false
    internal var _screenShareTrack: VideoTrack? = null
    internal var _screenShareEnabled: Boolean = false
    val screenShareEnabled: Boolean
        get() = _screenShareEnabled
    open val isPinned: Boolean = false

    // Serial scope (one task at a time on a shared pool) so host actions for this participant run in order
    protected val serialScope =
        CoroutineScope(Dispatchers.Default.limitedParallelism(1))

    fun addParticipantUpdateListener(participantUpdateListener: RtkParticipantUpdateListener) {
        participantController.addParticipantUpdateListener(this, participantUpdateListener)
    }

    fun removeParticipantUpdateListener(participantUpdateListener: RtkParticipantUpdateListener) {
        participantController.removeParticipantUpdateListener(this, participantUpdateListener)
    }

    fun removeParticipantUpdateListeners() {
        participantController.removeParticipantUpdateListeners(this)
    }

    /**
     * A null result only means the request was queued, because pinPeer runs later on serialScope
     * and its outcome never reaches the caller.
     */
    open fun pin(): HostError? {
        if (selfHostPermissions.canPinParticipant) {
            serialScope.launch {
                hostController.pinPeer(id)
            }
            return null
        } else {
            return HostError.PinPermissionDenied()
        }
    }

    /**
     * Calls unpinPeer without this participant's id, so the request is not tied to this instance.
     */
    open fun unpin(): HostError.PinPermissionDenied? {
        if (selfHostPermissions.canPinParticipant) {
            serialScope.launch {
                hostController.unpinPeer()
            }
            return null
        } else {
            return HostError.PinPermissionDenied()
        }
    }

    /**
     * When videoEnabled is false, this returns null without asking participantController.
     */
    fun getVideoView(): VideoView? {
        if (videoEnabled) {
            return participantController.getVideoView(this)
        } else {
            return null
        }
    }

    fun getScreenShareVideoView(): VideoView? {
        if (screenShareEnabled) {
            return participantController.getScreenShareView(this)
        } else {
            return null
        }
    }
}
