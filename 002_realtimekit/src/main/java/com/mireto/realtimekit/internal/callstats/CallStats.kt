/*
 * Gathers WebRTC statistics and call events for a session and hands them to an event handler that
 * writes to an HTTP data sink. The constructor builds the measurement engine, tells the observer
 * it is initialized, then creates the sink and the event handler, in that order. Transports,
 * producers and consumers are registered as media starts and dropped when their transport closes;
 * this shared state is what each ping-stats event reads. startPingStats must run before
 * stopPingStats. Most failures are caught and passed to the observer or the logger rather than
 * thrown.
 */
package com.mireto.realtimekit.internal.callstats

import com.mireto.realtimekit.internal.media.webrtc.consumer.Consumer
import com.mireto.realtimekit.internal.media.webrtc.consumer.ConsumerId
import com.mireto.realtimekit.internal.media.webrtc.producer.Producer
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerId
import com.mireto.realtimekit.internal.media.webrtc.transport.Transport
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
import com.mireto.realtimekit.network.models.IpDetailsResponsePayload
import com.shepeliev.webrtckmp.IceServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

/**
 * The constructor's coroutine scope is used only by the measurement engine; the ping job does not
 * run in it.
 */
class CallStats(
    private val ipDetails: IpDetailsResponsePayload?,
    private val callStatsObserver: CallStatsObserver,
    private val env: Environment,
    private val logger: Logger,
    coroutineScope: CoroutineScope,
) {

    /**
     * Each stays null until registered and is reset to null when a producer or consumer on that
     * side closes; while null, ping events skip that side.
     */
    private var producingTransport: Transport? = null
    private var consumingTransport: Transport? = null

    /**
     * Keyed by id, so registering the same id again replaces the earlier entry.
     */
    private val producers: MutableMap<ProducerId, Producer> = mutableMapOf()
    private val consumers: MutableMap<ConsumerId, Consumer> = mutableMapOf()

    private var dataSink: DataSink
    private var eventHandler: EventHandler
    private val measurements: Measurements<Producer, Consumer, Transport, IceServer>

    /**
     * Holds only the most recent ping job; a second startPingStats replaces it, so stopPingStats
     * cancels only the latest one.
     */
    private lateinit var setIntervalHandler: Job

    init {
        measurements =
            CallStatsMeasurements(
                ipDetails,
                callStatsObserver,
                coroutineScope,
                logger,
            )
        // The observer is notified before the data sink and event handler exist.
        callStatsObserver.onInitialized(ipDetails)
        dataSink = HTTPDataSink(env)
        eventHandler = EventHandler(dataSink, callStatsObserver, logger)
    }

    fun authenticate(authPayload: AuthPayload) {
        // Authentication errors are only logged; neither the caller nor the observer hears of
        // them.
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
            // The map entry is stored before the measurement registration, so it stays even if
            // that registration throws.
            producers[producer.id] = producer
            measurements.registerProducer(producer)
        } catch (e: Exception) {
            logger.error("Exception while registering producer(id=${producer.id})", e)
        }
    }

    fun registerProducerListenerOnTransportClose(producer: Producer) {
        producers.remove(producer.id)
        measurements.deregisterProducer(producer)
        // Clears the producing transport for any closed producer, even if others remain in the
        // map; later pings then send no producing-side stats.
        producingTransport = null
    }

    fun registerConsumingTransport(transport: Transport) {
        consumingTransport = transport
    }

    suspend fun registerConsumer(consumer: Consumer) {
        try {
            consumers[consumer.id] = consumer
            measurements.registerConsumer(consumer)
            logger.info("Registered Consumer with id: ${consumer.id}")
        } catch (ex: Exception) {
            logger.error("Exception while registering consumer", ex)
        }
    }

    fun registerConsumerListenerOnTransportClose(consumer: Consumer) {
        consumers.remove(consumer.id)
        measurements.deregisterConsumer(consumer)
        consumingTransport = null
    }

    fun sendCallJoinBeginEvent(peerMetaData: PeerMetaData) {
        // Device fields are written onto the caller's PeerMetaData object itself before it is
        // wrapped in the join event.
        val platformInfo = PlatformInfo()
        try {
            peerMetaData.meetingEnv = env.str
            peerMetaData.deviceInfo.mobile = true
            peerMetaData.deviceInfo.osName = platformInfo.getOSName()
            peerMetaData.deviceInfo.osVersionName = platformInfo.getOSVersionName()
            peerMetaData.deviceInfo.userAgent = platformInfo.getUserAgent()
            peerMetaData.deviceInfo.cpus = platformInfo.getCpuCount()
            peerMetaData.deviceInfo.memory = platformInfo.getTotalMemory()

            // One instant serves as both the entry timestamp and the time passed to the handler,
            // so the two always agree.
            val now = Clock.System.now()
            val eventEntry = EventEntry.CallJoinBeginEntry(now, EventData.CallJoinData(peerMetaData))
            eventHandler.callEvent(eventEntry, now)
        } catch (ex: Exception) {
            callStatsObserver.onError(ex)
        }
    }

    fun sendAudioToggleEvent(on: Boolean) {
        try {
            val now = Clock.System.now()
            val eventEntry =
                if (on) {
                    EventEntry.AudioOnEntry(now, EventData.EmptyData)
                } else {
                    EventEntry.AudioOffEntry(now, EventData.EmptyData)
                }
            eventHandler.callEvent(eventEntry, now)
        } catch (ex: Exception) {
            callStatsObserver.onError(ex)
        }
    }

    fun sendVideoToggleEvent(on: Boolean) {
        try {
            val now = Clock.System.now()
            val eventEntry =
                if (on) {
                    EventEntry.VideoOnEntry(now, EventData.EmptyData)
                } else {
                    EventEntry.VideoOffEntry(now, EventData.EmptyData)
                }
            eventHandler.callEvent(eventEntry, now)
        } catch (ex: Exception) {
            callStatsObserver.onError(ex)
        }
    }

    fun startPingStats(interval: Long) {
        // Launched in GlobalScope with the interval and this instance, so the job outlives the
        // constructor's scope until stopPingStats cancels it.
        setIntervalHandler = GlobalScope.launch(block = CallStatsStartPingStatsClosure(interval, this))
    }

    fun stopPingStats() {
        // Throws UninitializedPropertyAccessException if startPingStats has never been called.
        setIntervalHandler.cancel()
    }

    /**
     * Builds a report per registered transport, repairs a missing stream map, merges the two sides
     * and sends one ping event.
     */
    suspend fun sendPingStatsEvent() {
        try {
            var proReport: ProcessedStatsReport? = null
            var conReport: ProcessedStatsReport? = null
            if (producingTransport != null) {
                proReport = measurements.getProcessedStats(
                    producingTransport!!,
                    isConsuming = false,
                    isProducing = true,
                )
                // Fall back to the registered producers, otherwise regenerate the transport stats
                if (proReport.producerReport == null) {
                    // Fallback when the transport stats carry no producer map: build it from the
                    // producers registered here.
                    val proList = producers.values.toList()
                    val report = measurements.getProducersReport(proList)
                    // An empty report means no registered producer gave data, so the transport
                    // stats are fetched again as a last attempt.
                    if (report.isNotEmpty()) {
                        proReport.producerReport = report
                    } else {
                        proReport = measurements.getProcessedStats(
                            producingTransport!!,
                            isConsuming = false,
                            isProducing = true,
                        )
                        if (proReport.producerReport == null) {
                            // The event is still sent, with whatever producer map is present
                            // (possibly none).
                            logger.warn("Producer stream maps invalid despite regenerating!")
                        }
                    }
                }
            }

            if (consumingTransport != null) {
                conReport = measurements.getProcessedStats(
                    consumingTransport!!,
                    isConsuming = true,
                    isProducing = false,
                )
                // Fall back to the registered consumers, otherwise regenerate the transport stats
                if (conReport.consumerReport == null) {
                    val cssList = consumers.values.toList()
                    // Same fallback as the producing side, using the registered consumers.
                    val report = measurements.getConsumersReport(cssList)
                    if (report.isNotEmpty()) {
                        conReport.consumerReport = report
                    } else {
                        conReport = measurements.getProcessedStats(
                            consumingTransport!!,
                            isConsuming = true,
                            isProducing = false,
                        )
                        if (conReport.consumerReport == null) {
                            logger.warn("Consumer stream maps invalid despite regenerating!")
                        }
                    }
                }
            }

            // When the consuming report also carries a producer map, it is appended to the
            // producing one; if only one side has a producer map, that map is used alone.
            val producerStats = if (conReport?.producerReport != null) {
                // Example: with no producing transport, proReport is null, so the consuming
                // report's producer map is used alone.
                proReport?.producerReport?.plus(conReport.producerReport!!) ?: conReport.producerReport
            } else {
                proReport?.producerReport
            }
            // Mirror of the producer merge: the producing report's consumer map is appended when
            // present, otherwise whichever side has a consumer map is used alone.
            val consumerStats = if (proReport?.consumerReport != null) {
                // Example: if the consuming side gave no consumer map, the producing report's
                // consumer map is used alone.
                conReport?.consumerReport?.plus(proReport.consumerReport!!) ?: proReport.consumerReport
            } else {
                conReport?.consumerReport
            }

            // A transport report is null when its transport was never registered or has been
            // cleared.
            val metaData =
                EventData.PingStatsData(
                    proReport?.transportReport,
                    conReport?.transportReport,
                    producerStats,
                    consumerStats,
                )
            val now = Clock.System.now()
            val eventEntry = EventEntry.PingStatsEntry(now, metaData)
            eventHandler.callEvent(eventEntry, now)
        } catch (ex: Exception) {
            // Unlike the toggle and disconnect events, a failure here is both logged and passed to
            // the observer.
            logger.error("Exception in sendPingStatsEvent", ex)
            callStatsObserver.onError(ex)
        }
    }

    fun sendDisconnectEvent() {
        try {
            // The disconnect event carries only its timestamp; registered transports and stream
            // maps are left as they are.
            val now = Clock.System.now()
            val eventEntry = EventEntry.DisconnectEntry(now, EventData.EmptyData)
            eventHandler.callEvent(eventEntry, now)
        } catch (ex: Exception) {
            callStatsObserver.onError(ex)
        }
    }
}
