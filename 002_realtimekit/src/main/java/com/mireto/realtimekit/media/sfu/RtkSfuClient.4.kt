package com.mireto.realtimekit.media.sfu

import com.mireto.media.webrtc.SfuMediaEvents
import com.mireto.media.webrtc.consumer.Consumer
import com.mireto.media.webrtc.producer.Producer
import com.mireto.media.webrtc.producer.ProducerType
import com.mireto.realtimekit.media.sfu.audio.activity.AudioActivityReporter
import com.mireto.realtimekit.meta.MediaConnectionStateProvider
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.socket.handlers.SFUSocketHandler
import com.mireto.realtimekit.utils.SynchronizedMap
import com.shepeliev.webrtckmp.MediaStreamTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import media.edge.ProducerToggleRequest

internal class RtkSfuClient(
    private val socketHandler: SFUSocketHandler,
    private val producersProvider: ProducersProvider,
    private val consumersProvider: ConsumersProvider,
    private val networkChangeProvider: NetworkChangeProvider,
    private val coroutineContextProvider: CoroutineContextProvider,
    private val logTag: String,
    private val producerFactory: ProducerFactory,
) :
    IRtkSfu,
    MediaConnectionStateProvider {

    private val serialScope: CoroutineScope = coroutineContextProvider.createSerialCoroutineScope()

    private val _producers: SynchronizedMap<ProducerType, Producer> = producersProvider.getProducers()

    private var audioActivityReporter: AudioActivityReporter? = null

    override suspend fun resetVideoProducers(
        videoTrack: MediaStreamTrack?,
        screenShareTrack: MediaStreamTrack?,
    ) {
        RtkLogger.info("$logTag::resetVideoProducers::")
        // A null track leaves that producer as it is. A non-null track drops the existing producer
        // of that type before sharing again.
        if (videoTrack != null) {
            removeProducer(ProducerType.CAM, false)
            shareCam(videoTrack)
        }

        if (screenShareTrack != null) {
            removeProducer(ProducerType.SCREENSHARE_VIDEO, false)
            // Only the screen-share video is re-shared here, with no audio track.
            shareScreen(videoTrack = screenShareTrack, audioTrack = null)
        }
    }

    private suspend fun toggleProducer(type: ProducerType, pause: Boolean) {
        RtkLogger.info("$logTag::toggleProducer::$type::pause=$pause")
        val action = if (pause) "pause" else "resume"
        val producer = _producers.withLock { map ->
            map.values.find { it.type == type }
        }
        if (producer == null) {
            RtkLogger.info("$logTag: $action: could not find ${type.name} producer")
            return
        }
        if (pause) {
            // An already-paused producer returns here, so a repeated pause sends no toggle request
            // and leaves the audio reporter alone.
            if (producer.paused) {
                RtkLogger.info("$logTag: $action: ${type.name} producer already paused")
                return
            }
            producer.pause()
        } else {
            // Same for resume: an already-running producer sends no request.
            if (!producer.paused) {
                RtkLogger.info("$logTag: $action: ${type.name} producer already resumed")
                return
            }
            producer.resume()
        }
        // Only the MIC producer drives the audio activity reporter. It stops on pause and starts
        // on resume, after the local producer has changed state.
        if (type == ProducerType.MIC) {
            if (pause) audioActivityReporter?.stop() else audioActivityReporter?.start()
        }
        val toggleProducerRequest = ProducerToggleRequest(
            producerId = producer.id.value,
            paused = pause
        )
        // The server is told last, after the local pause or resume has been applied.
        socketHandler.toggleProducer(toggleProducerRequest)
    }

    override suspend fun pauseCam() {
        toggleProducer(ProducerType.CAM, pause = true)
    }

    override suspend fun resumeCam() {
        toggleProducer(ProducerType.CAM, pause = false)
    }

    override suspend fun pauseMic() {
        toggleProducer(ProducerType.MIC, pause = true)
    }

    override suspend fun resumeMic() {
        toggleProducer(ProducerType.MIC, pause = false)
    }

    override fun disableCam() {
        RtkLogger.info("$logTag::disableCam::")
        removeProducer(ProducerType.CAM, null)
    }

    override fun disableMic() {
        RtkLogger.info("$logTag::disableMic::")
        removeProducer(ProducerType.MIC, null)
    }

    override fun disableScreenShare() {
        RtkLogger.info("$logTag::disableScreenShare::")
        // Screen share can have both a video and an audio producer, so both are removed.
        removeProducer(ProducerType.SCREENSHARE_VIDEO, null)
        removeProducer(ProducerType.SCREENSHARE_AUDIO, null)
    }

    override suspend fun replaceTrack(type: ProducerType, track: MediaStreamTrack) {
        RtkLogger.info("$logTag::replaceTrack::$track")
        val producer = _producers.withLock { map ->
            map.values.find { it.type == type }
        }
        // A missing producer is logged and skipped, not raised as an error.
        if (producer == null) {
            RtkLogger.info("$logTag: ReplaceTrack: Producer type = $type not found")
            return
        }
        producer.replaceTrack(track)
        RtkLogger.info("$logTag: Track replaced with id = ${track.id} on producer $type")
    }

    private fun handleConsumer(consumer: Consumer) {
        RtkLogger.info("$logTag::handleConsumer::${consumer.kind.name}")
        consumer.observer.onEach {
            when (it.event) {
                is SfuMediaEvents.Close -> {
                    handleCloseConsumer(consumerId = consumer.id)
                }

                else -> {
                    // Other consumer events are ignored
                }
            }
        }.launchIn(serialScope)
    }

}
