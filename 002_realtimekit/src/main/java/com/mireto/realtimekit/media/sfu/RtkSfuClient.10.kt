package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.sdp.SdpExt
import com.mireto.realtimekit.internal.media.sdp.SdpMid
import com.mireto.realtimekit.internal.media.sdp.SdpSession
import com.mireto.realtimekit.internal.media.webrtc.MediaNodeType
import com.mireto.realtimekit.internal.media.webrtc.SfuConnectionState
import com.mireto.realtimekit.internal.media.webrtc.consumer.Consumer
import com.mireto.realtimekit.controllers.IControllerContainer
import com.mireto.realtimekit.internal.callstats.CallStats
import com.mireto.realtimekit.media.sfu.audio.activity.AudioActivityReporter
import com.mireto.realtimekit.media.sfu.audio.activity.DefaultAudioEnergyCalculator
import com.mireto.realtimekit.meta.MediaConnectionStateProvider
import com.mireto.realtimekit.meta.TransportState
import com.mireto.realtimekit.models.RtkMeetingType
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.participants.RtkParticipants
import com.mireto.realtimekit.platform.IRtkPlatformUtils
import com.mireto.realtimekit.self.RtkSelfEventListener
import com.mireto.realtimekit.socket.handlers.SFUSocketHandler
import com.mireto.realtimekit.stage.StageStatus
import com.shepeliev.webrtckmp.AudioTrack
import com.shepeliev.webrtckmp.MediaStreamTrack
import com.shepeliev.webrtckmp.VideoTrack
import kotlinx.coroutines.CoroutineScope
import media.edge.PeerLeaveRequest

internal class RtkSfuClient(
    private val sfu: MediaNodeType,
    private val participants: RtkParticipants,
    private val socketHandler: SFUSocketHandler,
    private val callStatsClient: CallStats,
    private val logTag: String,
    private var _controllerContainer: IControllerContainer,
): IRtkSfu, MediaConnectionStateProvider {

    private var localVideoTrack: VideoTrack? = null

    private fun canPublishAudio(): Boolean {
        return when {
            // Before the room is joined, publishing is refused whatever the permissions or stage
            // status.
            !_controllerContainer.selfController._roomJoined -> false
            else -> when (_controllerContainer.metaController.meetingType) {
                // In webinars and livestreams, being on stage allows publishing even without the
                // preset permission. Off stage, it falls back to that permission.
                RtkMeetingType.WEBINAR, RtkMeetingType.LIVESTREAM -> when {
                    _controllerContainer.selfController.selfParticipant.stageStatus == StageStatus.ON_STAGE -> true
                    else -> _controllerContainer.selfController.selfParticipant.permissions.media.canPublishAudio
                }
                else -> _controllerContainer.selfController.selfParticipant.permissions.media.canPublishAudio
            }
        }
    }

    private fun canPublishVideo(): Boolean {
        return when {
            !_controllerContainer.selfController._roomJoined -> false
            else -> when (_controllerContainer.metaController.meetingType) {
                RtkMeetingType.WEBINAR, RtkMeetingType.LIVESTREAM -> when {
                    _controllerContainer.selfController.selfParticipant.stageStatus == StageStatus.ON_STAGE -> true
                    else -> _controllerContainer.selfController.selfParticipant.permissions.media.canPublishVideo
                }
                else -> _controllerContainer.selfController.selfParticipant.permissions.media.canPublishVideo
            }
        }
    }

    /*
     * This function will match the offer sdp with the answer sdp and replace the
     * ext-map values with the ones in the offer sdp
     */
    private fun alignExtMapValuesWithOffer(
        offerSdp: String,
        answerSdp: String,
    ): String {
        val parsedOfferSdp = SdpSession(offerSdp)
        val parsedAnswerSdp = SdpSession(answerSdp)

        // Maps the MID to a map of ext-map field values matched by ext-uri
        val offerExtMapsByMid = mutableMapOf<SdpMid, MutableMap<String, Long>>()

        // Map the ext-uri to the ext-map value in the offer sdp
        for (mediaSection in parsedOfferSdp.media) {
            // Sections without a MID cannot be paired between offer and answer, so they are
            // skipped.
            val mid = mediaSection.mid ?: continue
            val uriToValueMap = mutableMapOf<String, Long>()

            for (ext in mediaSection.ext) {
                // If a URI appears twice in one offer section, the later id wins.
                uriToValueMap[ext.uri] = ext.value
            }

            // Offer sections with no extensions are not recorded, so the matching answer sections
            // are left unchanged.
            if (uriToValueMap.isNotEmpty()) {
                offerExtMapsByMid[mid] = uriToValueMap
            }
        }

        // Update the ext-map values in the answer sdp
        for (mediaSection in parsedAnswerSdp.media) {
            val mid = mediaSection.mid ?: continue
            // Answer sections whose MID has no recorded offer extensions keep their own ids.
            val offerExtMaps = offerExtMapsByMid[mid] ?: continue
            val extList = mediaSection.ext

            if (extList.isNotEmpty()) {
                mediaSection.ext =
                    extList
                        .map { ext ->
                            if (offerExtMaps.containsKey(ext.uri)) {
                                // For a URI the offer also declares, only the numeric id is taken
                                // from the offer. Direction, encrypt flag, URI and config stay as
                                // the answer had them. The `!!` lookup cannot be null because
                                // `containsKey` was checked just above.
                                SdpExt(
                                    offerExtMaps[ext.uri]!!,
                                    ext.direction,
                                    ext.encryptUri,
                                    ext.uri,
                                    ext.config,
                                )
                            } else {
                                ext
                            }
                        }.toMutableList()
            }
        }

        // Example: if the offer maps a URI to id 3 in mid "0" and the answer maps it to 5, the
        // returned answer carries 3 for that URI in mid "0".
        return parsedAnswerSdp.write()
    }

    private fun toggleConsumerLambda(consumer: Consumer, mute: Boolean, action: String) {
        val participant =
            participants.joined.firstOrNull {
                it.id == consumer.peerId
            }

        // A consumer whose peer is not in the joined list is logged and ignored.
        if (participant == null) {
            RtkLogger.warn("$logTag::toggleConsumer::$action::No participant found for consumer id ${consumer.id}")
            return
        }

        val isAudioTrack = consumer.track is AudioTrack
        val isVideoTrack = consumer.track is VideoTrack

        if (mute) {
            // Pausing an audio consumer raises no participant callback.
            if (isAudioTrack) return

            // A paused screen-share consumer ends the screen share rather than marking the camera
            // as muted.
            if (consumer.appData?.get("screenShare") == true) {
                participants.joined.firstOrNull { it.id == participant.id }?.also {
                    _controllerContainer.participantController.onPeerScreenSharedEnded(it)
                } ?: return
            } else {
                _controllerContainer.participantController.onParticipantVideoMuted(participant)
            }
        } else {
            // Resuming a non-video consumer raises no callback.
            if (isVideoTrack) {
                if (consumer.appData?.get("screenShare") == true) {
                    RtkLogger.info("$logTag::toggleConsumer::Resume::screenShare")
                    participants.joined.firstOrNull { it.id == participant.id }?.also {
                        // The track is set before the start callback, so listeners already see it.
                        it._screenShareTrack = consumer.track as VideoTrack
                        _controllerContainer.participantController.onPeerScreenShareStarted(it)
                    } ?: return
                } else {
                    RtkLogger.info("$logTag::toggleConsumer::Resume::camTrack")
                    _controllerContainer.participantController.onParticipantVideoUnmuted(
                        participant,
                        consumer.track as VideoTrack,
                    )
                }
            }
        }
    }

    override suspend fun leaveCall() {
        RtkLogger.info("$logTag::leaveCall::")
        // Local media and transports are torn down and stats stopped before the joined check. This
        // cleanup happens even when no leave request is sent.
        muteSelfAudio()
        muteSelfVideo()
        destroyTransports()
        callStatsClient.stopPingStats()
        callStatsClient.sendDisconnectEvent()

        // if server not marked as room joined, no need to send request
        if (!_controllerContainer.selfController._roomJoined) {
            RtkLogger.info("$logTag::leaveCall::Room not joined, not sending PeerLeaveRequest")
            return
        }
        val req = PeerLeaveRequest(false)

        try {
            when (sfu) {
                MediaNodeType.HIVE, MediaNodeType.ROOM_NODE -> {
                    val response = socketHandler.leaveRoom(req)
                    // A null response, or one not marked closed, is only logged, with no retry.
                    if (response?.closed != true) {
                        RtkLogger.warn("$logTag: Weird state on peer closed, should not happen")
                    }
                }
                // CF nodes send no leave request.
                MediaNodeType.CF -> {
                }
            }
        } catch (e: Exception) {
            RtkLogger.error("$logTag: Error on sending leave room request: $e")
        }
    }

    override fun switchCamera(deviceId: String?) {
        // Nothing happens when there is no local video track or it is disabled.
        if (localVideoTrack?.enabled == true) {
            _controllerContainer.platformUtilsProvider.mediaUtils.switchCamera(deviceId)
        }
    }

    private fun shareCamLambda(it: RtkSelfEventListener) {
        it.onVideoUpdate(true)
    }

    private fun muteSelfAudioLambda(it: RtkSelfEventListener) {
        it.onAudioUpdate(false)
    }

    private fun unmuteSelfAudioLambda(it: RtkSelfEventListener) {
        it.onAudioUpdate(true)
    }

    private fun muteSelfVideoLambda(it: RtkSelfEventListener){
        it.onVideoUpdate(false)
    }

    private fun unmuteSelfVideoLambda(it: RtkSelfEventListener){
        it.onVideoUpdate(true)
    }

    private fun startShareScreenLambda(it: RtkSelfEventListener) {
        it.onScreenShareStartFailed("cancelled by user")
    }

    companion object {
        internal fun SfuConnectionState.toTransportState(): TransportState {
            return when (this) {
                SfuConnectionState.New -> TransportState.NEW
                SfuConnectionState.Connecting -> TransportState.CONNECTING
                SfuConnectionState.Connected -> TransportState.CONNECTED
                SfuConnectionState.Failed -> TransportState.FAILED
                // Closed and Disconnected both map to DISCONNECTED, so callers cannot tell them
                // apart.
                SfuConnectionState.Closed,
                SfuConnectionState.Disconnected,
                -> TransportState.DISCONNECTED
            }
        }

        private fun createAudioActivityReporter(
            producerId: String,
            audioTrack: MediaStreamTrack,
            sfuSocketHandler: SFUSocketHandler,
            platformUtils: IRtkPlatformUtils,
            accountCoroutineScope: CoroutineScope,
        ): AudioActivityReporter {
            // Each reporter gets its own energy calculator. Its sample provider is tied to the
            // given track, and it runs in the supplied account scope.
            return AudioActivityReporter(
                producerId = producerId,
                socketHandler = sfuSocketHandler,
                audioEnergyCalculator = DefaultAudioEnergyCalculator(),
                audioSamplesProvider = platformUtils.getAudioSamplesProvider(audioTrack),
                voiceActivityDetector = platformUtils.voiceActivityDetector,
                scope = accountCoroutineScope,
            )
        }
    }
}
