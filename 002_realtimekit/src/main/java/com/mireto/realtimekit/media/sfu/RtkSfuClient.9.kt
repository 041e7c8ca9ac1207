package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.CodecOptions
import com.mireto.realtimekit.internal.media.webrtc.producer.Producer
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerOptions
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerType
import com.mireto.realtimekit.controllers.IControllerContainer
import com.mireto.realtimekit.internal.callstats.CallStats
import com.mireto.realtimekit.meta.MediaConnectionStateProvider
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.utils.SynchronizedMap
import com.shepeliev.webrtckmp.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RtkSfuClient(
    private val _controllerContainer: IControllerContainer
) : IRtkSfu, MediaConnectionStateProvider {
    private val logTag = "RtkSfuClient"
    private lateinit var callStatsClient: CallStats
    /**
     * Read and write only inside withLock; 6 is the initial capacity.
     */
    private val _producers = SynchronizedMap<ProducerType, Producer>("RtkSfuClient._producers", 6)
    private var localVideoTrack: VideoTrack? = null
    private val serialScope = CoroutineScope(callJobContext(logTag))

    override suspend fun muteSelfVideo(): Boolean {
        RtkLogger.info("$logTag::muteSelfVideo::")
        return try {
            // Before the room is joined there is no producer and no call-stats event; the self
            // state below is still updated.
            if (!_controllerContainer.selfController._roomJoined) {
                RtkLogger.info("$logTag: Room not joined, not pausing cam producer")
                // No producer to pause yet, so only disable the local track.
                localVideoTrack?.enabled = false
            } else {
                pauseCam()
                callStatsClient.sendVideoToggleEvent(false)
            }

            _controllerContainer.selfController.self._videoEnabled = false
            _controllerContainer.selfController.emitEvent {
                it.muteSelfVideo()
            }
            _controllerContainer.participantController.onVideoUpdate(
                _controllerContainer.selfController.self
            )
            return true
        } catch (e: Exception) {
            RtkLogger.error("$logTag: Error on muting self video", e)
            return false
        }
    }

    override suspend fun unmuteSelfVideo(): Boolean {
        RtkLogger.info("$logTag: unmuteSelfVideo")
        return try {
            // The local track is created once and reused on later unmutes.
            if (localVideoTrack == null) {
                localVideoTrack = _controllerContainer.platformUtilsProvider.mediaUtils.createVideoTrack()
            }

            // Only create or resume the cam producer when publishing is allowed
            if (!canPublishVideo()) {
                RtkLogger.info("$logTag: Not allowed to publish, skipping cam producer create/resume")
            } else {
                val hasVideoProducer = _producers.withLock {
                    // A closed producer counts as absent, so a new one is created instead of
                    // resuming a dead one.
                    _producers[ProducerType.VIDEO]?.closed?.not() == true
                }

                if (!hasVideoProducer) {
                    // shareCam runs on the serial scope and is not awaited, so this method returns
                    // true before the producer exists; the serial scope keeps it ordered with
                    // other queued producer work.
                    serialScope.launch {
                        shareCam(localVideoTrack)
                    }
                } else {
                    resumeCam()
                }

                callStatsClient.sendVideoToggleEvent(true)
            }

            _controllerContainer.selfController.self._videoEnabled = true
            // The self track is set even when publishing is not allowed, so it can still be shown
            // locally.
            _controllerContainer.selfController.self._videoTrack = localVideoTrack
            _controllerContainer.selfController.emitEvent {
                it.unMuteSelfVideo()
            }
            _controllerContainer.participantController.onVideoUpdate(
                _controllerContainer.selfController.self
            )

            return true
        } catch (e: Exception) {
            RtkLogger.error("$logTag: Error on unmuting self video", e)
            return false
        }
    }


    override suspend fun stopShareScreen(reason: String?): Boolean {
        // Returns false when nothing is being shared, so repeated stops are harmless.
        if (_controllerContainer.selfController.self._screenShareTrack == null) {
            return false
        }

        _controllerContainer.selfController.self._screenShareTrack?.stop()

        _producers.withLock {
            // close the screen share producer with the given reason and drop it
            _producers[ProducerType.SCREENSHARE_VIDEO]?.close(reason)
            _producers.remove(ProducerType.SCREENSHARE_VIDEO)
        }

        _controllerContainer.selfController.onScreenShareStopped()

        return true
    }

    override suspend fun startShareScreen() {
        if (_producers.withLock {
                containsKey(ProducerType.SCREENSHARE_VIDEO)
            }) {
            RtkLogger.info("$logTag: Screenshare producer already exists")
            val screenshareProducer =
                _producers.withLock { _producers[ProducerType.SCREENSHARE_VIDEO] }
            // A closed screen-share producer is dropped so a fresh one can be made; an open one
            // means sharing is already active and nothing changes.
            if (screenshareProducer?.closed!!) {
                removeProducer(ProducerType.SCREENSHARE_VIDEO, false)
            } else {
                RtkLogger.info("$logTag: Screenshare producer already exists and is not closed")
                return
            }
        }

        val selfController = _controllerContainer.selfController
        selfController.screenshareInitInProgress = true

        // begin video capture
        val (screenShareTrack, screenShareMediaStream) =
            _controllerContainer.platformUtilsProvider.mediaUtils.getScreenShareStream()
                ?: run {
                    selfController.emitEvent { it.startShareScreen() }
                    return
                }

        _controllerContainer.selfController.self._screenShareTrack = screenShareTrack

        // initialise producer
        val codecOptionsList = listOf(
            CodecOptions("VP8", null)
        )

        val options = mapOf(
            "screenShare" to true
        )

        val producerOptions = ProducerOptions(
            screenShareTrack,
            screenShareMediaStream,
            null,
            codecOptionsList,
            false,
            null,
            null,
            options
        )

        // Teardown is queued on the serial scope; the in-progress flag is cleared first so
        // stopShareScreen is not blocked by a half-started share.
        val onDisconnect: () -> Unit = {
            serialScope.launch {
                selfController.screenshareInitInProgress = false
                stopShareScreen(null)
            }
        }

        RtkLogger.info("$logTag: creating screen producer")
        createProducer(ProducerType.SCREENSHARE_VIDEO, producerOptions, onDisconnect)
        selfController.screenshareInitInProgress = false
        RtkLogger.info("$logTag: Successfully created screen producer")
    }

}
