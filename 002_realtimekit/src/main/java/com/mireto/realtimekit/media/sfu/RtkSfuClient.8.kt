package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.CodecOptions
import com.mireto.realtimekit.internal.media.webrtc.MediaNodeType
import com.mireto.realtimekit.internal.media.webrtc.producer.Producer
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerOptions
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerType
import com.mireto.realtimekit.controllers.IControllerContainer
import com.mireto.realtimekit.internal.callstats.CallStats
import com.mireto.realtimekit.media.sfu.audio.activity.AudioActivityReporter
import com.mireto.realtimekit.meta.MediaConnectionStateProvider
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.utils.RtkUtils
import com.mireto.realtimekit.utils.SynchronizedMap
import com.shepeliev.webrtckmp.AudioTrack
import com.shepeliev.webrtckmp.MediaStreamTrack
import com.shepeliev.webrtckmp.VideoTrack
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * SFU client that publishes the local mic through per-type producers kept in a synchronized map,
 * and keeps the self participant's audio state in step.
 */
class RtkSfuClient(private val sfu: MediaNodeType, private val callStatsClient: CallStats) : IRtkSfu, MediaConnectionStateProvider {
    private val logTag = "RtkSfuClient"
    private val serialScope = MainScope()
    private val _producers: SynchronizedMap<ProducerType, Producer> = SynchronizedMap()
    private lateinit var _controllerContainer: IControllerContainer

    private var localAudioTrack: AudioTrack? = null
    private var localVideoTrack: VideoTrack? = null

    internal var audioActivityReporter: AudioActivityReporter? = null

    override suspend fun shareMic(audioTrack: MediaStreamTrack?) {
        RtkLogger.info("$logTag: shareMic")
        // A null track makes shareMic a no-op.
        if (audioTrack == null) {
            return
        }

        val platformUtils = _controllerContainer.platformUtilsProvider.platformUtils

        // Meeting types that cannot produce audio return without creating a producer.
        if (!RtkUtils.getSupportsAudioProduction(_controllerContainer.metaController.meetingType)) {
            return
        }

        // Only the key check runs under the map lock, so the producer can still change before it
        // is read below.
        val shouldResumeIfPaused = _producers.withLock {
            containsKey(ProducerType.MIC)
        }

        if (shouldResumeIfPaused) {
            RtkLogger.info("$logTag: Mic producer already exists")

            val producer = _producers.withLock {
                get(ProducerType.MIC)
            }
            if (producer?.closed!!) {
                // A closed producer cannot be reused, so it is dropped and a new one is created below
                removeProducer(ProducerType.MIC, false)
            } else {
                // An open producer is reused by swapping in the new track, so no new producer is
                // negotiated.
                producer.replaceTrack(audioTrack)
                if (sfu == MediaNodeType.CF) {
                    audioActivityReporter?.stop()
                    // The reporter is rebuilt because it is bound to one producer id and track;
                    // the old one is stopped first so only one runs.
                    audioActivityReporter = createAudioActivityReporter(
                        producer.id,
                        audioTrack,
                        sfuSocketHandler,
                        platformUtils,
                        serialScope,
                    )
                }
                resumeMic()
                return
            }
        }

        // This reads the localAudioTrack field when it runs, not the audioTrack argument.
        // runBlocking bridges the non-suspend callback to the suspend shareMic.
        val onDisconnect: (() -> Unit) = {
            runBlocking {
                shareMic(this@RtkSfuClient.localAudioTrack)
            }
        }

        // Opus is the only codec offered for the mic.
        val opusCodecOptions = listOf(
            CodecOptions("opus", null),
        )

        val audioProducerOpts = ProducerOptions(
            audioTrack,
            _controllerContainer.platformUtilsProvider.mediaUtils.audioStream!!,
            null,
            opusCodecOptions,
            false,
            null,
            null,
            null,
        )
        RtkLogger.info("$logTag: creating mic producer")
        val audioProducer = createProducer(ProducerType.MIC, audioProducerOpts, onDisconnect)
        // Audio activity reporting runs only on the CF node, and only once a producer was created.
        if (sfu == MediaNodeType.CF && audioProducer != null) {
            audioActivityReporter?.stop()
            audioActivityReporter = createAudioActivityReporter(
                audioProducer.id,
                audioTrack,
                sfuSocketHandler,
                platformUtils,
                serialScope,
            )
            audioActivityReporter?.start()
        }
        RtkLogger.info("$logTag: Successfully created mic producer")
    }

    override fun getSelfTrack(): Pair<AudioTrack?, VideoTrack?> {
        return localAudioTrack to localVideoTrack
    }

    // For muting/unmuting
    override suspend fun muteSelfAudio(): Boolean {
        RtkLogger.info("$logTag::muteSelfAudio::")

        return try {
            // If the room is not joined, nothing is paused, but self is still marked muted and the
            // mute event is emitted.
            if (!_controllerContainer.selfController._roomJoined) {
                RtkLogger.info("$logTag: ${"Room not joined, not pausing mic producer"}")
            } else {
                pauseMic()
                callStatsClient.sendAudioToggleEvent(enabled = false)
            }

            _controllerContainer.selfController.self._audioEnabled = false
            _controllerContainer.selfController.emitEvent { it.onSelfMuteAudio() }
            _controllerContainer.participantController.onAudioUpdate(_controllerContainer.selfController.self)
            true
        } catch (e: Exception) {
            RtkLogger.error("$logTag: ${"Error on muting self audio"}", e)
            false
        }
    }

    override suspend fun unmuteSelfAudio(): Boolean {
        RtkLogger.info("$logTag: unmuteSelfAudio")
        return try {
            if (localAudioTrack == null) {
                localAudioTrack = _controllerContainer.platformUtilsProvider.mediaUtils.createAudioTrack()
            }

            localAudioTrack!!.enabled = true

            // When publishing is not allowed, the track is still enabled and self is reported
            // unmuted.
            if (!canPublishAudio()) {
                RtkLogger.info("$logTag: ${"Not allowed to publish, skipping mic producer create/resume"}")
            } else {
                val shouldResumeIfPaused = _producers.withLock {
                    containsKey(ProducerType.MIC)
                }

                if (!shouldResumeIfPaused) {
                    // shareMic is launched and not awaited, so this method can return true before
                    // the producer exists. Errors inside it are not caught by this try.
                    serialScope.launch {
                        shareMic(this@RtkSfuClient.localAudioTrack)
                    }
                } else {
                    resumeMic()
                }

                callStatsClient.sendAudioToggleEvent(enabled = true)
            }

            _controllerContainer.selfController.self._audioEnabled = true
            _controllerContainer.selfController.emitEvent { it.onSelfUnmuteAudio() }
            _controllerContainer.participantController.onAudioUpdate(_controllerContainer.selfController.self)
            true
        } catch (e: Exception) {
            RtkLogger.error("$logTag: ${"Error on unmuting self audio"}", e)
            false
        }
    }

}
