/*
 * Declares the contract for gathering WebRTC call statistics, generic over the producer, consumer,
 * transport and ICE server types that a media stack supplies. Raw RtcStatsReport lists come from a
 * transport and pass through parseRTCReport into ParsedRTCStats. That result is then split into
 * per-producer and per-consumer statistics. The four network tests take ICE servers and return
 * nothing, so their results reach the caller only through the TestObserver.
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
import com.shepeliev.webrtckmp.RtcStatsReport

internal interface Measurements<ProducerType, ConsumerType, TransportType, IceServerType> {
	/**
	 * The parse flag defaults to false, so callers that want parsing must pass true explicitly.
	 */
	suspend fun generateProducerStreamMap(
		producer: ProducerType,
		parse: Boolean = false,
	): ProducerStatistics

	suspend fun generateConsumerStreamMap(
		consumer: ConsumerType,
		parse: Boolean = false,
	): ConsumerStatistics

	suspend fun registerProducer(producer: ProducerType)

	/**
	 * This method and its audio counterpart are not suspending and return nothing. They take
	 * stream stats that have already been parsed, together with the consumer's overall value.
	 */
	fun processInboundConsumerVideoStats(
		consumerId: String,
		overallConsumerStatsValue: OverallConsumerStatsValue,
		streamStatsData: InboundVideoStreamStats,
	)

	fun processInboundConsumerAudioStats(
		consumerId: String,
		overallConsumerStatsValue: OverallConsumerStatsValue,
		streamStatsData: InboundAudioStreamStats,
	)

	suspend fun registerConsumer(consumer: ConsumerType)

	fun deregisterProducer(producer: ProducerType)

	fun deregisterConsumer(consumer: ConsumerType)

	/**
	 * Unlike the report getters, this does not suspend because it works on a list that was already
	 * fetched, for example by getTransportReport. By default the type filter is empty and the
	 * owner id is null.
	 */
	fun parseRTCReport(
		statsList: List<RtcStatsReport>,
		statsTypeFilter: List<String> = emptyList(),
		ownerId: String? = null,
	): ParsedRTCStats

	suspend fun getProducersReport(producers: List<ProducerType>): List<ProducerStatistics>

	suspend fun getConsumersReport(consumers: List<ConsumerType>): List<ConsumerStatistics>

	suspend fun getTransportReport(transport: TransportType): List<RtcStatsReport>

	/**
	 * The consuming and producing flags are independent, so one transport may be asked for either
	 * side, both or neither.
	 */
	suspend fun getProcessedStats(
		transport: TransportType,
		consuming: Boolean,
		producing: Boolean,
	): ProcessedStatsReport

	fun getProducerStatsFromReport(report: ParsedRTCStats): List<ProducerStatistics>

	fun getConsumerStatsFromReport(report: ParsedRTCStats): List<ConsumerStatistics>

	suspend fun getConnectivity(
		iceServers: List<IceServerType>,
		observer: TestObserver,
	)

	suspend fun getThroughput(
		iceServers: List<IceServerType>,
		observer: TestObserver,
	)

	suspend fun getNetworkQuality(
		iceServers: List<IceServerType>,
		observer: TestObserver,
	)

	suspend fun getNetworkInfo(
		iceServers: List<IceServerType>,
		observer: TestObserver,
	)
}
