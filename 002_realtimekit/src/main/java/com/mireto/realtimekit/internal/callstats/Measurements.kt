/*
 * Declares the call-statistics contract, generic over producer, consumer, transport and ICE-server
 * types so that an implementation binds them to concrete media objects. Raw RtcStatsReport lists
 * become ParsedRTCStats through parseRTCReport, and producer and consumer statistics are derived
 * from that parsed form. The suspend getters gather reports from live producers, consumers and a
 * transport. Producers and consumers are registered and deregistered, and the network tests
 * deliver their outcome through a TestObserver.
 */
package com.mireto.realtimekit.internal.callstats

import com.mireto.realtimekit.internal.callstats.models.ConsumerStatistics
import com.mireto.realtimekit.internal.callstats.models.InboundAudioStreamStats
import com.mireto.realtimekit.internal.callstats.models.InboundVideoStreamStats
import com.mireto.realtimekit.internal.callstats.models.OverallConsumerStatsValue
import com.mireto.realtimekit.internal.callstats.models.ParsedRTCStats
import com.mireto.realtimekit.internal.callstats.models.ProcessedStatsReport
import com.mireto.realtimekit.internal.callstats.models.ProducerStatistics
import com.mireto.realtimekit.internal.callstats.observers.TestObserver
import com.mireto.realtimekit.internal.media.webrtc.consumer.ConsumerId
import com.shepeliev.webrtckmp.RtcStatsReport

internal interface Measurements<ProducerType, ConsumerType, TransportType, IceServerType> {
    fun parseRTCReport(
        statsList: List<RtcStatsReport>,
        statsTypeFilter: List<String> = emptyList(),
        ownerId: String? = null
    ): ParsedRTCStats

    suspend fun getProducersReport(producers: List<ProducerType>): List<ProducerStatistics>

    suspend fun getConsumersReport(consumers: List<ConsumerType>): List<ConsumerStatistics>

    suspend fun getTransportReport(transport: TransportType): List<RtcStatsReport>

    suspend fun getProcessedStats(
        transport: TransportType,
        consuming: Boolean,
        producing: Boolean
    ): ProcessedStatsReport

    fun getProducerStatsFromReport(report: ParsedRTCStats): List<ProducerStatistics>

    fun getConsumerStatsFromReport(report: ParsedRTCStats): List<ConsumerStatistics>

    /**
     * Registration suspends but deregistration does not, so deregistering can be called outside a
     * coroutine.
     */
    suspend fun registerProducer(producer: ProducerType)

    suspend fun registerConsumer(consumer: ConsumerType)

    fun deregisterProducer(producer: ProducerType)

    fun deregisterConsumer(consumer: ConsumerType)

    /**
     * The result is nullable, so callers must handle a missing ProducerStatistics; parse defaults
     * to false.
     */
    suspend fun generateProducerStreamMap(
        producer: ProducerType,
        parse: Boolean = false
    ): ProducerStatistics?

    suspend fun generateConsumerStreamMap(
        consumer: ConsumerType,
        parse: Boolean = false
    ): ConsumerStatistics?

    suspend fun getNetworkInfo(iceServers: List<IceServerType>, observer: TestObserver)

    /**
     * Like getNetworkInfo, this returns Unit, so its outcome reaches the caller through the
     * observer rather than a return value.
     */
    suspend fun getNetworkQuality(iceServers: List<IceServerType>, observer: TestObserver)

    suspend fun getThroughput(iceServers: List<IceServerType>, observer: TestObserver)

    suspend fun getConnectivity(iceServers: List<IceServerType>, observer: TestObserver)

    /**
     * Unlike the report getters this does not suspend; it works on stats passed in, keyed by
     * ConsumerId, together with an OverallConsumerStatsValue.
     */
    fun processInboundConsumerAudioStats(
        consumerId: ConsumerId,
        overallConsumerStatsValue: OverallConsumerStatsValue,
        streamStatsData: InboundAudioStreamStats
    )

    fun processInboundConsumerVideoStats(
        consumerId: ConsumerId,
        overallConsumerStatsValue: OverallConsumerStatsValue,
        streamStatsData: InboundVideoStreamStats
    )
}
