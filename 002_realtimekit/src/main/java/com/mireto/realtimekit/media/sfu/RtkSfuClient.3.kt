package com.mireto.realtimekit.media.sfu

import com.mireto.media.webrtc.MediaNodeType
import com.mireto.media.webrtc.SfuEmitData
import com.mireto.media.webrtc.producer.Producer
import com.mireto.media.webrtc.producer.ProducerOptions
import com.mireto.media.webrtc.producer.ProducerType
import com.mireto.media.webrtc.transport.Transport
import com.mireto.realtimekit.controllers.IControllerContainer
import com.mireto.realtimekit.internal.callstats.CallStats
import com.mireto.realtimekit.meta.MediaConnectionStateProvider
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.socket.handlers.SFUSocketHandler
import com.mireto.realtimekit.utils.SynchronizedMap
import com.shepeliev.webrtckmp.SessionDescription
import com.shepeliev.webrtckmp.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import media.Target
import media.edge.ProducerCloseRequest

/**
 * Client for publishing to an SFU node; the send transport, producer map and observer are passed
 * in so that a reconnecting copy works on the same shared state.
 */
internal class RtkSfuClient(
    private val sfu: MediaNodeType,
    val socketHandler: SFUSocketHandler,
    val callStatsClient: CallStats,
    val logTag: String,
    private val serialScope: CoroutineScope, // serial scope, use only for sequential async operations
    var _sendTransport: Transport?,
    val _producers: SynchronizedMap<ProducerType, Producer>,
    var _controllerContainer: IControllerContainer,
    override val observer: MutableSharedFlow<SfuEmitData>
) : IRtkSfu, MediaConnectionStateProvider {

    suspend fun handleProducerClose(
        producer: Producer,
        offer: SessionDescription,
        cb: suspend (SessionDescription) -> Any?
    ) {
        try {
            // A null socket reply throws at !! and is logged by the catch below; the offer type is
            // sent lowercased.
            val res = socketHandler.closeProducer(
                ProducerCloseRequest(
                    producer.id.value,
                    media.SessionDescription(
                        Target.PUBLISHER,
                        offer.type.toString().lowercase(),
                        offer.sdp
                    )
                )
            )!!
            val description = res.description ?: run {
                RtkLogger.error("$logTag: Producer close error: SessionDescription from socket is null")
                return
            }
            // Only CF nodes get their answer's extmap values aligned with the offer; other node
            // types pass the answer through unchanged.
            val sdp =
                if (sfu == MediaNodeType.CF) alignExtMapValuesWithOffer(
                    offer.sdp,
                    description.sdp
                ) else description.sdp
            // An unrecognised description type throws at !! here, so cb is skipped and the error
            // is only logged.
            cb(
                SessionDescription(
                    stringToSessionDescriptionType(description.type)!!,
                    sdp
                )
            )
        } catch (e: Exception) {
            RtkLogger.error("$logTag: Producer close error", e)
        }
    }

    private suspend fun handleProducer(
        producerType: ProducerType?,
        producer: Producer,
        onDisconnect: () -> Unit
    ) {
        // Suspends for as long as the producer's observer flow keeps emitting.
        producer.observer.collect { emitData ->
            when (emitData) {
                is SendTrackStart -> {
                    RtkLogger.debug(
                        logTag,
                        "sendtrack::start",
                        mapOf("type" to emitData.producerKind)
                    )
                }

                is ProducerTransportClose -> {
                    RtkLogger.debug(logTag, "producer transport close called: $producer")
                }

                is ProducerTransportConnect -> {
                    RtkLogger.debug(logTag, "Producer connect")
                }

                is ProducerClose -> {
                    // This shadows the parameter; the track stopped is the one taken from the map,
                    // so nothing is stopped if removeProducer already removed this type.
                    val producer = _producers.withLock { remove(producerType) }

                    RtkLogger.debug(logTag, "Producer closed: ${emitData.producer}")
                    producer?.track?.stop()
                }

                is ProducerTransportConnectionFailed -> {
                    RtkLogger.debug(logTag, "Producer transport connection failed")
                    // Stats are disposed before the reconnect check, so this happens even when no
                    // reconnect follows.
                    callStatsClient.dispose()

                    // if producer is video or session type is audio only, no need to reconnect
                    if (emitData.kind == "video" || sessionData?.baseConfig?.sessionType?.contains(
                            "audio_only"
                        ) == true
                    ) return@collect

                    // Runs on the serial scope so the reconnect is ordered with other producer
                    // operations; the copy shares this client's current transport, producer map
                    // and observer.
                    serialScope.launch {
                        SFUReconnectionManager(
                            sfuClient =
                                RtkSfuClient(
                                    sfu,
                                    socketHandler,
                                    callStatsClient,
                                    logTag,
                                    serialScope,
                                    _sendTransport,
                                    _producers,
                                    _controllerContainer,
                                    observer
                                ),
                            serialScope = serialScope,
                            onFail = {
                                onDisconnect()
                            }
                        ).reconnect()
                    }
                }

                is ProducerTransportStateChange -> {
                    RtkLogger.debug(logTag, "Producer transport state changed")
                }

                is ProducerTransportConnectionStateChange -> {
                    RtkLogger.debug(
                        logTag,
                        "producer transport connection state change",
                        mapOf("state" to emitData.state)
                    )
                }

                is ProducerClosed -> {
                    RtkLogger.debug(logTag, "Producer closed: ${emitData.producer}")
                }

                else -> {}
            }
        }
    }

    private suspend fun createProducer(
        producerType: ProducerType,
        producerOptions: ProducerOptions,
        onDisconnect: () -> Unit
    ): Producer? {
        RtkLogger.info("$logTag::createProducer::${producerType.name}")
        // Without an open send transport, no produce is attempted and null is returned.
        if (_sendTransport != null && !_sendTransport!!.closed) {
            return try {
                val producer = _sendTransport!!.produce(producerOptions)
                RtkLogger.info("$logTag: got producer, ${producer.kind}")

                // observe this producer's events for its lifetime
                serialScope.launch { handleProducer(producerType, producer, onDisconnect) }

                // The put replaces any producer already stored for this type.
                _producers.withLock {
                    put(producerType, producer)
                }
                callStatsClient.registerProducer(producer)

                // Only an appData value of exactly true counts; a non-video track reaches the
                // callback as null.
                if (producer.appData?.get("screenShare") == true) {
                    _controllerContainer.selfController.onScreenShareStarted(producer.track as? VideoTrack)
                }
                producer
            } catch (e: Exception) {
                RtkLogger.error("$logTag: Create Producer Error for $producerType", e)
                null
            }
        }
        RtkLogger.info("$logTag: cannot create producer, transport closed")
        return null
    }

    override fun removeProducer(type: ProducerType, stopTracks: Boolean?) {
        RtkLogger.info("$logTag::removeProducer::$type::stopTrack? $stopTracks")

        // Blocks the calling thread until the lock is free; removal is complete on return, so a
        // repeat call for the same type finds nothing.
        val producer = runBlocking { _producers.withLock { remove(type) } }

        if (producer == null) {
            RtkLogger.info("$logTag: Producer type = $type not found")
        } else {
            // A null stopTracks is treated as false.
            if (stopTracks == true) {
                producer.track.stop()
            }

            // The producer is already out of the map before this asynchronous close runs.
            serialScope.launch {
                producer.close()
            }
        }
    }

}
