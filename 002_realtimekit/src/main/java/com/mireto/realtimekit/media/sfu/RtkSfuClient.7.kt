package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.CodecOptions
import com.mireto.realtimekit.internal.media.webrtc.producer.Producer
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerOptions
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerType
import com.mireto.realtimekit.controllers.IControllerContainer
import com.mireto.realtimekit.meta.MediaConnectionStateProvider
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.utils.RtkUtils
import com.mireto.realtimekit.utils.SynchronizedMap
import com.shepeliev.webrtckmp.AudioTrack
import com.shepeliev.webrtckmp.MediaStreamTrack
import com.shepeliev.webrtckmp.RtpEncodingParameters
import com.shepeliev.webrtckmp.VideoTrack
import kotlinx.coroutines.runBlocking

/**
 * SFU client for the local user's camera and screen share; its lateinit fields must be assigned
 * before any method here runs, or access throws UninitializedPropertyAccessException.
 */
internal class RtkSfuClient(
) : IRtkSfu, MediaConnectionStateProvider {

    private lateinit var logTag: String

    private lateinit var defaultRtpEncoding: RtpEncodingParameters

    private lateinit var _producers: SynchronizedMap<ProducerType, Producer>
    private lateinit var _controllerContainer: IControllerContainer

    // Local track instances of Mic and Cam.
    private var localAudioTrack: AudioTrack? = null
    private var localVideoTrack: VideoTrack? = null

    override suspend fun refreshTracks() {
        RtkLogger.info("$logTag::refreshTracks::")

        // Both local tracks are replaced on every call; the previous instances are only dropped
        // from these fields here.
        localAudioTrack = _controllerContainer.platformUtilsProvider.mediaUtils.createAudioTrack()
        localVideoTrack = _controllerContainer.platformUtilsProvider.mediaUtils.createVideoTrack()
    }

    override suspend fun shareCam(
        videoTrack: MediaStreamTrack?,
    ) {
        RtkLogger.info("$logTag::shareCam::")

        // Both early returns leave self state and listeners untouched, so no video update is
        // emitted.
        if (videoTrack == null) {
            return
        }
        // Meeting types without video production ignore the request even when a track is given.
        if (!RtkUtils.getSupportsVideoProduction(_controllerContainer.metaController.meetingType)) {
            return
        }

        // An open CAM producer is reused by swapping its track, so the encodings chosen at
        // creation stay as they were. A closed one is removed and a fresh producer is built below.
        if (_producers.withLock {
                this[ProducerType.CAM] != null
            } == true) {
            val camProducer = _producers.withLock {
                this[ProducerType.CAM]
            }

            // The map is locked separately for the check and the read, so this relies on the entry
            // still being present between the two.
            if (camProducer?.closed!!) {
                removeProducer(ProducerType.CAM, null)
            } else {
                camProducer.replaceTrack(videoTrack)

                // Resume the cam producer after replacing its track
                resumeCam()
                return
            }
        }

        // The flag is read only when a new producer is made; the replaceTrack path above never
        // re-checks it.
        val isSimulcastEnabled = _controllerContainer.featureFlagService.isFeatureEnabled("simulcast")
        val simulcastEncodings: MutableList<RtpEncodingParameters> = mutableListOf()

        if (isSimulcastEnabled) {

            // The capture width picks the simulcast layers, each at 30 fps max: 1280 gives f 1.5
            // Mbps full size, h 750 kbps at half size (640) and q 250 kbps at quarter size (320).
            // 640 gives h and q at half size, and 320 or any other width gives a single q layer.
            when (_controllerContainer.platformUtilsProvider.mediaUtils.videoWidth) {
                320 -> {
                    simulcastEncodings.add(
                        RtpEncodingParameters(
                            rid = "q",
                            active = true,
                            bitratePriority = defaultRtpEncoding.bitratePriority,
                            networkPriority = defaultRtpEncoding.networkPriority,
                            maxBitrateBps = 250_000,
                            minBitrateBps = defaultRtpEncoding.minBitrateBps,
                            maxFramerate = 30,
                            numTemporalLayers = defaultRtpEncoding.numTemporalLayers,
                            scaleResolutionDownBy = defaultRtpEncoding.scaleResolutionDownBy,
                            ssrc = defaultRtpEncoding.ssrc,
                        )
                    )
                }

                640 -> {
                    simulcastEncodings.add(
                        RtpEncodingParameters(
                            rid = "h",
                            active = true,
                            bitratePriority = defaultRtpEncoding.bitratePriority,
                            networkPriority = defaultRtpEncoding.networkPriority,
                            maxBitrateBps = 750_000,
                            minBitrateBps = defaultRtpEncoding.minBitrateBps,
                            maxFramerate = 30,
                            numTemporalLayers = defaultRtpEncoding.numTemporalLayers,
                            scaleResolutionDownBy = defaultRtpEncoding.scaleResolutionDownBy,
                            ssrc = defaultRtpEncoding.ssrc,
                        )
                    )

                    simulcastEncodings.add(
                        RtpEncodingParameters(
                            rid = "q",
                            active = true,
                            bitratePriority = defaultRtpEncoding.bitratePriority,
                            networkPriority = defaultRtpEncoding.networkPriority,
                            maxBitrateBps = 250_000,
                            minBitrateBps = defaultRtpEncoding.minBitrateBps,
                            maxFramerate = 30,
                            numTemporalLayers = defaultRtpEncoding.numTemporalLayers,
                            scaleResolutionDownBy = 2.0,
                            ssrc = defaultRtpEncoding.ssrc,
                        )
                    )
                }

                1280 -> {
                    simulcastEncodings.add(
                        RtpEncodingParameters(
                            rid = "f",
                            active = true,
                            bitratePriority = defaultRtpEncoding.bitratePriority,
                            networkPriority = defaultRtpEncoding.networkPriority,
                            maxBitrateBps = 1_500_000,
                            minBitrateBps = defaultRtpEncoding.minBitrateBps,
                            maxFramerate = 30,
                            numTemporalLayers = defaultRtpEncoding.numTemporalLayers,
                            scaleResolutionDownBy = defaultRtpEncoding.scaleResolutionDownBy,
                            ssrc = defaultRtpEncoding.ssrc,
                        )
                    )

                    simulcastEncodings.add(
                        RtpEncodingParameters(
                            rid = "h",
                            active = true,
                            bitratePriority = defaultRtpEncoding.bitratePriority,
                            networkPriority = defaultRtpEncoding.networkPriority,
                            maxBitrateBps = 750_000,
                            minBitrateBps = defaultRtpEncoding.minBitrateBps,
                            maxFramerate = 30,
                            numTemporalLayers = defaultRtpEncoding.numTemporalLayers,
                            scaleResolutionDownBy = 2.0,
                            ssrc = defaultRtpEncoding.ssrc,
                        )
                    )

                    simulcastEncodings.add(
                        RtpEncodingParameters(
                            rid = "q",
                            active = true,
                            bitratePriority = defaultRtpEncoding.bitratePriority,
                            networkPriority = defaultRtpEncoding.networkPriority,
                            maxBitrateBps = 250_000,
                            minBitrateBps = defaultRtpEncoding.minBitrateBps,
                            maxFramerate = 30,
                            numTemporalLayers = defaultRtpEncoding.numTemporalLayers,
                            scaleResolutionDownBy = 4.0,
                            ssrc = defaultRtpEncoding.ssrc,
                        )
                    )
                }

                else -> {
                    simulcastEncodings.add(
                        RtpEncodingParameters(
                            rid = "q",
                            active = true,
                            bitratePriority = defaultRtpEncoding.bitratePriority,
                            networkPriority = defaultRtpEncoding.networkPriority,
                            maxBitrateBps = 250_000,
                            minBitrateBps = defaultRtpEncoding.minBitrateBps,
                            maxFramerate = 30,
                            numTemporalLayers = defaultRtpEncoding.numTemporalLayers,
                            scaleResolutionDownBy = defaultRtpEncoding.scaleResolutionDownBy,
                            ssrc = defaultRtpEncoding.ssrc,
                        )
                    )
                }
            }
        }
        // Built on every call, but only used when simulcast is off: one layer at full resolution
        // with the default limits.
        val nonSimulcastEncoding = RtpEncodingParameters(
            rid = defaultRtpEncoding.rid,
            active = true,
            bitratePriority = defaultRtpEncoding.bitratePriority,
            networkPriority = defaultRtpEncoding.networkPriority,
            maxBitrateBps = defaultRtpEncoding.maxBitrateBps,
            minBitrateBps = defaultRtpEncoding.minBitrateBps,
            maxFramerate = defaultRtpEncoding.maxFramerate,
            numTemporalLayers = defaultRtpEncoding.numTemporalLayers,
            scaleResolutionDownBy = 1.0,
            ssrc = defaultRtpEncoding.ssrc,
        )

        // Create a type CAM and track producer options
        val producerOptions = ProducerOptions(
            track = videoTrack,
            appData = _controllerContainer.platformUtilsProvider.mediaUtils.getVideoStream()!!,
            encodings = if (isSimulcastEnabled) simulcastEncodings else listOf(nonSimulcastEncoding),
            codecOptions = listOf(CodecOptions("VP8", null)),
            disableTrackOnPause = false,
            trackEnabled = null,
            stopTracks = null,
            customData = mapOf("screenShare" to false)
        )

        // Create Producer and produce on SFU
        createProducer(ProducerType.CAM, producerOptions) {
            // runBlocking lets the disconnect callback call the close hook, holding that
            // callback's thread until the hook returns.
            runBlocking {
                producerHooks.onProduceClose(ProducerType.CAM)
            }
        }

        // update self object with relevant `videoEnabled` and `videoTrack` info and emit events to self listeners.
        _controllerContainer.selfController.self._videoEnabled = true
        // This is the track from refreshTracks, not the videoTrack argument, so it stays null
        // until refreshTracks has run.
        _controllerContainer.selfController.self._videoTrack = localVideoTrack
        _controllerContainer.selfController.emitEvent {
            it.onVideoUpdate(true)
        }
    }

    override suspend fun shareScreen(
        videoTrack: MediaStreamTrack?,
        audioTrack: MediaStreamTrack?,
    ) {
        // The producer options below use !!, so a missing video or audio stream from mediaUtils
        // throws NullPointerException instead of skipping the share.
        RtkLogger.info("$logTag: shareScreen")
        // Without a video track nothing is shared, even if an audio track was passed.
        if (videoTrack == null) {
            return
        }

        // Create a type Screenshare Video and produce on SFU.
        createProducer(
            producerType = ProducerType.SCREENSHARE_VIDEO,
            producerOptions = ProducerOptions(
                track = videoTrack,
                appData = _controllerContainer.platformUtilsProvider.mediaUtils.getVideoStream()!!,
                encodings = null,
                codecOptions = listOf(CodecOptions("VP8", null)),
                disableTrackOnPause = false,
                trackEnabled = null,
                stopTracks = null,
                customData = mapOf("screenShare" to true)
            ),
            onDisconnect = {
                runBlocking {
                    // Only the screen video producer reports closing through producerHooks; the
                    // screen audio producer below passes an empty onDisconnect.
                    producerHooks.onProduceClose(ProducerType.SCREENSHARE_VIDEO)
                }
            }
        )
        // Screen audio is optional; by this point the screen video producer has already been
        // created either way.
        if (audioTrack == null)
            return

        // Create a type Screenshare Audio and produce on SFU.
        createProducer(
            producerType = ProducerType.SCREENSHARE_AUDIO,
            producerOptions = ProducerOptions(
                track = audioTrack,
                appData = _controllerContainer.platformUtilsProvider.mediaUtils.getAudioStream()!!,
                encodings = listOf(
                    RtpEncodingParameters(
                        rid = defaultRtpEncoding.rid,
                        active = defaultRtpEncoding.active,
                        bitratePriority = 4.0,
                        networkPriority = defaultRtpEncoding.networkPriority,
                        maxBitrateBps = defaultRtpEncoding.maxBitrateBps,
                        minBitrateBps = defaultRtpEncoding.minBitrateBps,
                        maxFramerate = defaultRtpEncoding.maxFramerate,
                        numTemporalLayers = defaultRtpEncoding.numTemporalLayers,
                        scaleResolutionDownBy = defaultRtpEncoding.scaleResolutionDownBy,
                        ssrc = defaultRtpEncoding.ssrc,
                    )
                ),
                codecOptions = listOf(CodecOptions("opus", null)),
                disableTrackOnPause = false,
                trackEnabled = null,
                stopTracks = null,
                customData = mapOf("screenShare" to true)
            ),
            onDisconnect = {}
        )
    }

}
