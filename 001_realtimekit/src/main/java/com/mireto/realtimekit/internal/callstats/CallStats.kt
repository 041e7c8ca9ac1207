/*
 * Collects call telemetry and turns it into timestamped events. It records the producing and
 * consuming transports and maps of producers and consumers, and mirrors producer and consumer
 * registrations into a Measurements instance. It builds join, audio/video toggle, periodic
 * ping-stats and disconnect entries and passes each one, with its creation instant, to an
 * EventHandler that shares the HTTP data sink and coroutine scope. A ping-stats side carries a
 * transport report only after its transport is registered. Failures in the register methods are
 * only logged; failures while building send events go to the observer's onError.
 */
package com.mireto.realtimekit.internal.callstats

import com.mireto.realtimekit.internal.callstats.datasinks.DataSink
import com.mireto.realtimekit.internal.callstats.datasinks.HTTPDataSink
import com.mireto.realtimekit.internal.callstats.events.EventData
import com.mireto.realtimekit.internal.callstats.events.EventEntry
import com.mireto.realtimekit.internal.callstats.events.EventHandler
import com.mireto.realtimekit.internal.callstats.events.PeerMetaData
import com.mireto.realtimekit.internal.callstats.models.AuthPayload
import com.mireto.realtimekit.internal.callstats.models.Environment
import com.mireto.realtimekit.internal.callstats.models.ProcessedStatsReport
import com.mireto.realtimekit.internal.callstats.observers.CallStatsObserver
import com.mireto.realtimekit.internal.callstats.platform.PlatformInfo
import com.mireto.realtimekit.internal.callstats.utils.Logger
import com.mireto.realtimekit.internal.media.webrtc.consumer.Consumer
import com.mireto.realtimekit.internal.media.webrtc.consumer.ConsumerId
import com.mireto.realtimekit.internal.media.webrtc.producer.Producer
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerId
import com.mireto.realtimekit.internal.media.webrtc.transport.Transport
import com.mireto.realtimekit.network.IApiClient
import com.shepeliev.webrtckmp.IceServer
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

internal class CallStats(
    private val callStatsObserver: CallStatsObserver,
    private val env: Environment,
    private val apiClient: IApiClient,
    private val logger: Logger,
    private val coroutineScope: CoroutineScope,
) {
    // Transports
    private var producingTransport: Transport? = null
    /**
     * Both transports start null and are set only by the register methods. While a transport is
     * null, sendPingStatsEvent skips that side and its transport report stays null.
     */
    private var consumingTransport: Transport? = null

    // Producers and Consumers
    private val producers = mutableMapOf<ProducerId, Producer>()
    /**
     * Keyed by id, so registering an id a second time replaces the earlier entry. These maps feed
     * the fallback per-stream reports in sendPingStatsEvent.
     */
    private val consumers = mutableMapOf<ConsumerId, Consumer>()

    // Data sink
    private var dataSink: DataSink = HTTPDataSink(apiClient)

    // Event handler
    private var eventHandler: EventHandler = EventHandler(dataSink, callStatsObserver, logger, coroutineScope)

    /**
     * Typed over the same producer, consumer, transport and IceServer types this class tracks. It
     * supplies the processed and per-stream reports read in sendPingStatsEvent.
     */
    private val measurements: Measurements<Producer, Consumer, Transport, IceServer> =
        CallStatsMeasurements(null, callStatsObserver, coroutineScope, logger)

    // Create an empty Job and mark it as completed immediately
    private var setIntervalHandler: Job = Job().apply { complete() }

    /**
     * Failures are logged and swallowed, so the caller is not told that authentication failed.
     */
    fun authenticate(authPayload: AuthPayload) {
        try {
            dataSink.authenticate(authPayload)
        } catch (ex: Exception) {
            logger.error("Exception while authenticating", ex)
        }
    }

    fun registerProducingTransport(transport: Transport) {
        producingTransport = transport
    }

    suspend fun registerProducer(producer: Producer) {
        try {
            // The map is updated before measurements. If measurements throws, the producer stays
            // in the map and the error is only logged.
            producers[producer.id] = producer
            measurements.registerProducer(producer)
        } catch (ex: Exception) {
            logger.error(
                "Exception while registering producer(id=${producer.id})",
                ex,
            )
        }
    }

    /**
     * This also clears producingTransport, even if other producers remain. Ping stats then skip
     * the producing side until registerProducingTransport runs again.
     */
    fun registerProducerListenerOnTransportClose(producer: Producer) {
        producers.remove(producer.id)
        measurements.deregisterProducer(producer)
        this.producingTransport = null
    }

    fun registerConsumingTransport(transport: Transport) {
        consumingTransport = transport
    }

    /**
     * Same order as registerProducer: map first, then measurements, and exceptions are only
     * logged.
     */
    suspend fun registerConsumer(consumer: Consumer) {
        try {
            consumers[consumer.id] = consumer
            measurements.registerConsumer(consumer)
            logger.info("Registered Consumer with id: ${consumer.id}")
        } catch (ex: Exception) {
            logger.error("Exception while registering consumer", ex)
        }
    }

    /**
     * Mirrors the producer case: consumingTransport is cleared, so the consuming side is skipped
     * until a transport is registered again.
     */
    fun registerConsumerListenerOnTransportClose(consumer: Consumer) {
        consumers.remove(consumer.id)
        measurements.deregisterConsumer(consumer)
        this.consumingTransport = null
    }

    /**
     * Fills the caller's PeerMetaData in place with the environment string and platform details,
     * then sends it as a call-join event.
     */
    fun sendCallJoinBeginEvent(peerMetaData: PeerMetaData) {
        // Built before the try, so an exception from this constructor reaches the caller instead
        // of onError.
        val platformInfo = PlatformInfo()
        try {
            peerMetaData.meetingEnv = env.str
            peerMetaData.deviceInfo.isMobile = true
            peerMetaData.deviceInfo.osName = platformInfo.getOSName()
            peerMetaData.deviceInfo.osVersionName = platformInfo.getOSVersionName()
            peerMetaData.deviceInfo.userAgent = platformInfo.getUserAgent()
            peerMetaData.deviceInfo.cpus = platformInfo.getCpuCount()
            peerMetaData.deviceInfo.memory = platformInfo.getTotalMemory()

            // One instant serves as both the entry timestamp and the second argument to callEvent,
            // so the two always agree.
            val now = Clock.System.now()
            val eventEntry =
                EventEntry.CallJoinEntry(
                    timestamp = now,
                    metaData = EventData.CallJoinData(peerMetaData),
                )
            eventHandler.callEvent(eventEntry, now)
        } catch (ex: Exception) {
            callStatsObserver.onError(ex)
        }
    }

    /**
     * The flag only picks which entry type is sent; both carry EmptyData.
     */
    fun sendAudioToggleEvent(on: Boolean) {
        try {
            val now = Clock.System.now()
            val eventEntry =
                if (on) {
                    EventEntry.AudioOnEntry(
                        timestamp = now,
                        metaData = EventData.EmptyData,
                    )
                } else {
                    EventEntry.AudioOffEntry(
                        timestamp = now,
                        metaData = EventData.EmptyData,
                    )
                }
            eventHandler.callEvent(eventEntry, now)
        } catch (ex: Exception) {
            callStatsObserver.onError(ex)
        }
    }

    /**
     * Same pattern as the audio toggle, with video entry types.
     */
    fun sendVideoToggleEvent(on: Boolean) {
        try {
            val now = Clock.System.now()
            val eventEntry =
                if (on) {
                    EventEntry.VideoOnEntry(
                        timestamp = now,
                        metaData = EventData.EmptyData,
                    )
                } else {
                    EventEntry.VideoOffEntry(
                        timestamp = now,
                        metaData = EventData.EmptyData,
                    )
                }
            eventHandler.callEvent(eventEntry, now)
        } catch (ex: Exception) {
            callStatsObserver.onError(ex)
        }
    }

    fun startPingStats(interval: Duration) {
        // Cancelling the previous job first keeps at most one launched interval job per instance.
        // Calling this twice with different intervals leaves only the second job running.
        setIntervalHandler.cancel()
        setIntervalHandler =
            coroutineScope.launch(block = CallStatsStartPingStatsClosure(interval, this))
    }

    fun stopPingStats() {
        // The job stays cancelled; startPingStats can launch a new one later.
        setIntervalHandler.cancel()
    }

    /**
     * Only the transports are cleared. The producer and consumer maps and their measurements
     * registrations stay, so later ping stats send no transport reports and no merged lists.
     */
    fun clearTransports() {
        producingTransport = null
        consumingTransport = null
    }

    /**
     * Builds an optional producing report and an optional consuming report, merges their
     * per-stream lists, and sends one PingStatsEntry per call.
     */
    suspend fun sendPingStatsEvent() {
        try {
            var proReport: ProcessedStatsReport? = null
            var conReport: ProcessedStatsReport? = null

            producingTransport?.let { transport ->
                proReport =
                    measurements.getProcessedStats(
                        transport = transport,
                        consuming = false,
                        producing = true,
                    )
                // Fallback for a missing producer list: per-producer reports are built from the
                // current map. If none come back, processed stats are fetched once more and a
                // warning is logged if the list is still null. For example, with an empty producer
                // map the fallback always re-fetches.
                if (proReport.producerReport == null) {
                    val producerReports = measurements.getProducersReport(producers.values.toList())
                    if (producerReports.isNotEmpty()) {
                        proReport.producerReport = producerReports
                    } else {
                        proReport =
                            measurements.getProcessedStats(
                                transport = producingTransport!!,
                                consuming = false,
                                producing = true,
                            )
                        if (proReport.producerReport == null) {
                            logger.warn("Producer stream maps invalid despite regenerating!")
                        }
                    }
                }
            }

            // Same logic for the consuming side, using the consumer map and getConsumersReport.
            consumingTransport?.let { transport ->
                conReport =
                    measurements.getProcessedStats(
                        transport = transport,
                        consuming = true,
                        producing = false,
                    )
                if (conReport.consumerReport == null) {
                    val consumerReports = measurements.getConsumersReport(consumers.values.toList())
                    if (consumerReports.isNotEmpty()) {
                        conReport.consumerReport = consumerReports
                    } else {
                        conReport =
                            measurements.getProcessedStats(
                                transport = consumingTransport!!,
                                consuming = true,
                                producing = false,
                            )
                        if (conReport.consumerReport == null) {
                            logger.warn("Consumer stream maps invalid despite regenerating!")
                        }
                    }
                }
            }

            // When the consuming report also carries a producer report, it is appended to the
            // producing report's list; otherwise the producing report's list is sent as is. The
            // result stays null if the producing side has no list. For example, two producer
            // entries plus one gives three.
            val producerStats =
                if (conReport?.producerReport != null) {
                    proReport?.producerReport?.plus(conReport.producerReport!!)
                } else {
                    proReport?.producerReport
                }

            // This mirrors the producer merge: when the producing report carries a consumer
            // report, it is appended to the consuming report's list. Otherwise the consuming
            // report's list is sent as is.
            val consumerStats =
                if (proReport?.consumerReport != null) {
                    conReport?.consumerReport?.plus(proReport.consumerReport!!)
                } else {
                    conReport?.consumerReport
                }

            // A transport report is null here whenever its side's transport was not registered.
            val metaData =
                EventData.PingStatsData(
                    producerTransportStats = proReport?.transportReport,
                    consumerTransportStats = conReport?.transportReport,
                    producerStats = producerStats,
                    consumerStats = consumerStats,
                )

            val now = Clock.System.now()
            val eventEntry =
                EventEntry.PingStatsEntry(
                    timestamp = now,
                    metaData = metaData,
                )
            eventHandler.callEvent(eventEntry, now)
        } catch (ex: Exception) {
            // Unlike the other send methods, this path both logs the exception and reports it to
            // the observer.
            logger.error("Exception in sendPingStatsEvent", ex)
            callStatsObserver.onError(ex)
        }
    }

    /**
     * Sends a disconnect entry with EmptyData. It does not stop ping stats or clear any registered
     * state.
     */
    fun sendDisconnectEvent() {
        try {
            val now = Clock.System.now()
            val eventEntry =
                EventEntry.DisconnectEntry(
                    timestamp = now,
                    metaData = EventData.EmptyData,
                )
            eventHandler.callEvent(eventEntry, now)
        } catch (ex: Exception) {
            callStatsObserver.onError(ex)
        }
    }
}
