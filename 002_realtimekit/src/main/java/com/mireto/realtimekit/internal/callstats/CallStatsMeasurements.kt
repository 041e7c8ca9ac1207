/*
 * Collects WebRTC statistics from producers, consumers and transports, turns raw stats reports
 * into typed per-stream records, and runs network connectivity and throughput tests. Registration
 * calls read each producer's or consumer's stats once and record which outbound-rtp or inbound-rtp
 * stat ids belong to it, so that later transport-wide reports, parsed with no owner id, can be
 * traced back to producers and consumers; deregistration removes those entries. parseRTCReport is
 * the single parser every report path goes through, and while it walks inbound streams it compares
 * packet counts with the previous call to raise pause and resume events on the CallStatsObserver.
 * The test methods chain HostConnectivityTest and DataThroughputTest through nested observers:
 * getNetworkInfo wraps getNetworkQuality, which starts the connectivity and throughput tests and
 * reports once both have finished.
 */
package com.mireto.realtimekit.internal.callstats

import com.mireto.realtimekit.internal.media.webrtc.consumer.Consumer
import com.mireto.realtimekit.internal.media.webrtc.consumer.ConsumerId
import com.mireto.realtimekit.internal.media.webrtc.producer.Producer
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerId
import com.mireto.realtimekit.internal.media.webrtc.transport.Transport
import com.mireto.realtimekit.internal.callstats.events.TransportStatistics
import com.mireto.realtimekit.internal.callstats.models.ConsumerPeerIdValue
import com.mireto.realtimekit.internal.callstats.models.ConsumerStatistics
import com.mireto.realtimekit.internal.callstats.models.DataThroughputTestResults
import com.mireto.realtimekit.internal.callstats.models.IceCandidatePairStats
import com.mireto.realtimekit.internal.callstats.models.IceConnectivity
import com.mireto.realtimekit.internal.callstats.models.InboundAudioStreamStats
import com.mireto.realtimekit.internal.callstats.models.InboundVideoStreamStats
import com.mireto.realtimekit.internal.callstats.models.NetworkInformation
import com.mireto.realtimekit.internal.callstats.models.NetworkQualityInformation
import com.mireto.realtimekit.internal.callstats.models.OutboundAudioStreamStats
import com.mireto.realtimekit.internal.callstats.models.OutboundVideoStreamStats
import com.mireto.realtimekit.internal.callstats.models.OverallConsumerStatsValue
import com.mireto.realtimekit.internal.callstats.models.ParsedConsumerStats
import com.mireto.realtimekit.internal.callstats.models.ParsedProducerStats
import com.mireto.realtimekit.internal.callstats.models.ParsedRTCStats
import com.mireto.realtimekit.internal.callstats.models.ProcessedStatsReport
import com.mireto.realtimekit.internal.callstats.models.ProducerStatistics
import com.mireto.realtimekit.internal.callstats.models.RemoteInboundStreamStats
import com.mireto.realtimekit.internal.callstats.models.TestResult
import com.mireto.realtimekit.internal.callstats.models.ThroughputInformation
import com.mireto.realtimekit.internal.callstats.models.WebRtcTransportStats
import com.mireto.realtimekit.internal.callstats.observers.CallStatsObserver
import com.mireto.realtimekit.internal.callstats.observers.InternalTestObserver
import com.mireto.realtimekit.internal.callstats.observers.TestObserver
import com.mireto.realtimekit.internal.callstats.tests.DataThroughputTest
import com.mireto.realtimekit.internal.callstats.tests.HostConnectivityTest
import com.mireto.realtimekit.internal.callstats.utils.Logger
import com.mireto.realtimekit.network.models.IpDetailsResponsePayload
import com.shepeliev.webrtckmp.IceServer
import com.shepeliev.webrtckmp.RtcConfiguration
import com.shepeliev.webrtckmp.RtcStatsReport
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

/**
 * Holds mutable lookup maps that link WebRTC stat ids to producer and consumer ids, and keeps
 * per-consumer packet totals between calls. Results therefore depend on call order: register
 * first, then request reports, then deregister. coroutineScope and logger are passed on to the
 * test classes started by the connectivity and throughput methods.
 */
internal class CallStatsMeasurements(
    private val ipDetails: IpDetailsResponsePayload?,
    private val callStatsObserver: CallStatsObserver,
    internal val coroutineScope: CoroutineScope,
    internal val logger: Logger
) : Measurements<Producer, Consumer, Transport, IceServer> {
    /**
     * Maps an outbound-rtp stat id to the producer that owns it. generateProducerStreamMap fills
     * it and deregisterProducer empties it per producer. parseRTCReport uses it to find the owner
     * when no owner id is given, and to flag the producer side of a report as stale when a stream
     * id is missing.
     */
    private val outboundProducerMap = mutableMapOf<String, ProducerId>()
    /**
     * Maps an inbound-rtp stat id to the consumer that owns it. generateConsumerStreamMap fills it
     * and deregisterConsumer empties it. parseRTCReport uses it for ownership when no owner id is
     * given, and a missing id marks the consumer side of that report stale.
     */
    private val inboundConsumerMap = mutableMapOf<String, ConsumerId>()
    /**
     * Producer id and peer id for each registered consumer. registerConsumer writes it and
     * getConsumerStatsFromReport reads it; a consumer with no entry gets null peerId and
     * producerId in its statistics.
     */
    private val consumerPeerIdMap = mutableMapOf<ConsumerId, ConsumerPeerIdValue>()
    /**
     * Last seen packetsReceived totals per consumer, one for video and one for audio. They are
     * carried between parseRTCReport calls so the frozen checks can compare each new count with
     * the previous one. Entries are created lazily with both values at 0.0.
     */
    private val overallConsumerStatsMap = mutableMapOf<ConsumerId, OverallConsumerStatsValue>()
    /**
     * Membership here is what allows a "resume" event. A consumer is added when its video packet
     * count stops growing and removed on the next call where the count grows again.
     */
    private val consumerIdsWithFrozenVideo =
        mutableSetOf<ConsumerId>() // ids of consumers whose video is frozen
    /**
     * Same role as the video set, for audio packet counts; a consumer can be in one set and not
     * the other.
     */
    private val consumerIdsWithFrozenAudio =
        mutableSetOf<ConsumerId>() // ids of consumers whose audio is frozen
    /**
     * Replaces the caller's list in getConnectivity and getThroughput when that list is empty. One
     * entry uses TCP on port 443 and the other uses UDP on port 3478.
     */
    private val fallBackIceServers: List<IceServer> =
        listOf(
            IceServer(
                listOf("turn:turn.relay.example:443?transport=tcp"),
                "TURN_USERNAME",
                "TURN_PASSWORD"
            ),
            IceServer(
                listOf("turn:turn.relay.example:3478?transport=udp"),
                "TURN_USERNAME",
                "TURN_PASSWORD"
            )
        )


    /**
     * Reads the producer's stats once so its outbound-rtp stream ids are recorded in
     * outboundProducerMap. The parsed statistics returned by generateProducerStreamMap are
     * discarded.
     */
    override suspend fun registerProducer(producer: Producer) {
        // on producer init map
        generateProducerStreamMap(producer, true)
    }

    /**
     * Detects stalled video by comparing this call's packetsReceived with the total stored on the
     * previous call. Example: stored 120.0 and now 120.0 emits "pause" and marks the consumer
     * frozen; a later 150.0 is stored and, because the consumer is marked, emits "resume" and
     * unmarks it. While the count stays equal, "pause" is emitted on every call, not only the
     * first.
     */
    override fun processInboundConsumerVideoStats(
        consumerId: ConsumerId,
        overallConsumerStatsValue: OverallConsumerStatsValue,
        streamStatsData: InboundVideoStreamStats
    ) {
        // On the first call for a consumer the stored total is 0.0, so a stream that has not
        // received any packets yet counts as frozen at once.
        if (overallConsumerStatsValue.totalVideoPacketReceived == streamStatsData.packetsReceived) {
            // video frozen case
            consumerIdsWithFrozenVideo.add(consumerId)
            logger.info("video frozen for consumer id: $consumerId")
            callStatsObserver.onReceivingConsumerVideoStatus("pause", consumerId)
        } else {
            // The new count is stored before the resume check, so the next call compares against
            // this value.
            overallConsumerStatsValue.totalVideoPacketReceived =
                streamStatsData.packetsReceived
            // resume is reported only for consumers marked as frozen
            if (consumerIdsWithFrozenVideo.contains(consumerId)) {
                logger.info("video working fine for consumer id: $consumerId")
                consumerIdsWithFrozenVideo.remove(consumerId)
                callStatsObserver.onReceivingConsumerVideoStatus("resume", consumerId)
            }
        }
    }

    /**
     * Uses the same stall detection as the video path, but with the audio packet total and the
     * audio frozen set, so a consumer's audio and video are tracked independently.
     */
    override fun processInboundConsumerAudioStats(
        consumerId: ConsumerId,
        overallConsumerStatsValue: OverallConsumerStatsValue,
        streamStatsData: InboundAudioStreamStats
    ) {
        if (overallConsumerStatsValue.totalAudioPacketReceived == streamStatsData.packetsReceived) {
            // audio frozen case
            consumerIdsWithFrozenAudio.add(consumerId)
            logger.info("audio frozen for consumer id: $consumerId")
            callStatsObserver.onReceivingConsumerAudioStatus("pause", consumerId)
        } else {
            overallConsumerStatsValue.totalAudioPacketReceived =
                streamStatsData.packetsReceived
            // resume is reported only for consumers marked as frozen
            if (consumerIdsWithFrozenAudio.contains(consumerId)) {
                logger.info("audio working fine for consumer id: $consumerId")
                consumerIdsWithFrozenAudio.remove(consumerId)
                callStatsObserver.onReceivingConsumerAudioStatus("resume", consumerId)
            }
        }
    }

    /**
     * Records the consumer's stream ids first, then stores its producer id and peer id so that
     * later consumer statistics can carry them. Registering the same consumer id again overwrites
     * its peer entry.
     */
    override suspend fun registerConsumer(consumer: Consumer) {
        // on consumer init map
        generateConsumerStreamMap(consumer, true)
        consumerPeerIdMap[consumer.id] =
            ConsumerPeerIdValue(
                consumer.producerId.value,
                consumer.peerId
            )
    }

    /**
     * Fetches the producer's stats report. When parse is true, it runs the report through
     * parseRTCReport with only outbound-rtp and remote-inbound-rtp kept and the producer id as
     * owner, and returns the first ProducerStatistics built from the result. Returns null when the
     * producer has no stats, when parse is false, or when no producer entry was produced.
     */
    override suspend fun generateProducerStreamMap(
        producer: Producer,
        parse: Boolean
    ): ProducerStatistics? {
        // A null stats report ends the call before the map update, so that producer's stream ids
        // are not recorded.
        val stats = producer.getStats() ?: return null
        val producerId = producer.id
        // Only these types reach the producer branches of parseRTCReport; transport and
        // candidate-pair entries in the same report are ignored.
        val statsProducerList = listOf("outbound-rtp", "remote-inbound-rtp")
        val parsedStats =
            if (parse) {
                // The producer id is passed as owner, so every outbound-rtp stream in this report
                // is attributed to this producer rather than looked up in outboundProducerMap.
                getProducerStatsFromReport(
                    parseRTCReport(
                        listOf(stats),
                        statsProducerList,
                        producerId.value
                    )
                ).firstOrNull()
            } else {
                null
            }
        // add <producer stream id> : <producerId> tuple in map
        stats.stats.values.forEach {
            // This update runs after the parse, so the parseRTCReport call above sees only stream
            // ids recorded by earlier calls. An id seen here for the first time makes that parse
            // flag the producer map stale and skip the stream.
            if (it.type == "outbound-rtp") {
                outboundProducerMap[it.id] = producerId
            }
        }

        return parsedStats
    }

    /**
     * Consumer counterpart of generateProducerStreamMap: it fetches stats, parses them with the
     * consumer id as owner when parse is true, and records the consumer's inbound-rtp stream ids.
     * Because it parses inbound streams, a call with parse true also updates packet totals and may
     * emit pause or resume events.
     */
    override suspend fun generateConsumerStreamMap(consumer: Consumer, parse: Boolean): ConsumerStatistics? {
        val stats = consumer.getStats() ?: return null
        val consumerId = consumer.id
        // Only inbound-rtp is kept, so a consumer's parse skips transport, candidate-pair and
        // remote-inbound data.
        val statsProducerList = listOf("inbound-rtp")
        val parsedStats =
            if (parse) {
                getConsumerStatsFromReport(
                    parseRTCReport(
                        listOf(stats),
                        statsProducerList,
                        consumerId.value
                    )
                ).firstOrNull()
            } else {
                null
            }
        // add <consumer stream id> : <consumerId> tuple in map
        stats.stats.values.forEach {
            // As on the producer side, this update follows the parse, so parseRTCReport in the
            // same call only recognises stream ids recorded by earlier calls.
            if (it.type == "inbound-rtp") {
                inboundConsumerMap[it.id] = consumerId
            }
        }
        return parsedStats
    }

    /**
     * Removes every outboundProducerMap entry whose value is this producer, which covers producers
     * with several outbound streams. An explicit iterator is used because removing entries while
     * looping with forEach would throw ConcurrentModificationException.
     */
    override fun deregisterProducer(producer: Producer) {
        val iterator = outboundProducerMap.iterator()
        while (iterator.hasNext()) {
            val set = iterator.next()
            if (producer.id == set.value) {
                iterator.remove()
            }
        }
    }

    /**
     * Drops the consumer's inbound stream-id entries and its peer entry, using iterators so
     * entries can be removed during the loop.
     */
    override fun deregisterConsumer(consumer: Consumer) {
        val iterator = inboundConsumerMap.iterator()
        while (iterator.hasNext()) {
            val set = iterator.next()
            if (consumer.id == set.value) {
                iterator.remove()
            }
        }
        // consumerPeerIdMap is keyed by consumer id, so at most one entry can match here.
        val iteratorPeer = consumerPeerIdMap.iterator()
        while (iteratorPeer.hasNext()) {
            val set = iteratorPeer.next()
            if (consumer.id == set.key) {
                iteratorPeer.remove()
            }
        }
    }

    /**
     * Normalises the "nominated" member, which may arrive as a Boolean, a String or an Int. A
     * Boolean is kept as is; "TRUE" becomes true because String.toBoolean ignores case; 1 becomes
     * true. 0, null and any other type give false.
     */
    private fun parseBoolean(value: Any?): Boolean {
        return when (value) {
            is Boolean -> value
            is String -> value.toBoolean()
            is Int -> value == 1
            else -> false
        }
    }

    /**
     * Flattens all given reports into one list of stats and builds typed records in a fresh
     * ParsedRTCStats for each stat whose type is in statsTypeFilter. With ownerId set, every
     * inbound or outbound stream goes to that one id; with null, ownership comes from
     * inboundConsumerMap and outboundProducerMap, and unknown streams are dropped. After the loop
     * it links outbound streams to their remote-inbound data and merges candidate-pair values into
     * the transport record. Inbound streams also feed the frozen-media checks, so each call
     * changes the stored packet totals.
     */
    override fun parseRTCReport(
        statsList: List<RtcStatsReport>,
        statsTypeFilter: List<String>,
        ownerId: String?
    ): ParsedRTCStats {
        val parsedStatsHolder = ParsedRTCStats()
        // These locals hold the record built for the current stat. Each result is also stored in
        // parsedStatsHolder, which is what the method returns.
        var candidatePair: IceCandidatePairStats? = null
        var transport: WebRtcTransportStats? = null
        var remoteInboundStreamStats: RemoteInboundStreamStats? = null
        var outboundVideoStreamStats: OutboundVideoStreamStats? = null
        var outboundAudioStreamStats: OutboundAudioStreamStats? = null
        var inboundVideoStreamStats: InboundVideoStreamStats? = null
        var inboundAudioStreamStats: InboundAudioStreamStats? = null

        // flat list of all stats of all reports
        val rtcStatsList = statsList.map { it.stats.values }.flatten()
        for (stat in rtcStatsList) {
            val statsType = stat.type
            val stats = stat.members
            // Stats whose type is not in the filter are skipped entirely, including the
            // packet-total updates that inbound streams would trigger.
            val foundStatsType = statsTypeFilter.firstOrNull { statsType == it }
            if (foundStatsType != null) {
                when (statsType) {
                    "inbound-rtp" -> {
                        val consumerStreamId = stat.id
                        // Example: ownerId "c1" gives ConsumerId("c1") for every inbound stream.
                        // With a null ownerId, stream id "s1" resolves only if an earlier
                        // registration stored it; otherwise the stream is skipped silently.
                        val consumerId =
                            if (ownerId != null) ConsumerId(ownerId) else inboundConsumerMap[consumerStreamId]
                        if (consumerId != null) {
                            // The totals entry is created before the media type and stale checks,
                            // so a consumer gets one even when its stream is skipped below.
                            if (overallConsumerStatsMap[consumerId] == null) {
                                overallConsumerStatsMap[consumerId] =
                                    OverallConsumerStatsValue(0.0, 0.0)
                            }
                            val overallStatsForConsumer =
                                overallConsumerStatsMap[consumerId]!!
                            // mediaType must be exactly "video" or "audio". An inbound stream with
                            // another or missing value is ignored without marking the map stale.
                            val mediaType = stats["mediaType"]
                            val foundMediaType = listOf("video", "audio").firstOrNull { mediaType == it }
                            if (foundMediaType != null) {
                                // A stream id missing from inboundConsumerMap marks the whole
                                // consumer side as stale, and getProcessedStats then returns no
                                // consumer list. The check applies even when ownerId is set.
                                if (inboundConsumerMap[consumerStreamId] == null) {
                                    parsedStatsHolder.staleConsumerStreamMap = true
                                    continue
                                }
                                // A stream is parsed only when its consumer has no entry yet in
                                // this result. Each call therefore yields at most one inbound
                                // stream per consumer, and later inbound streams for the same
                                // consumer, including one of the other media type, are skipped.
                                if (!parsedStatsHolder.consumerStreamMap.containsKey(consumerId)) {
                                    parsedStatsHolder.consumerStreamMap[consumerId] =
                                        ParsedConsumerStats(
                                            inboundVideoRtpId = mutableListOf(),
                                            inboundAudioRtpId = mutableListOf()
                                        )
                                    if (mediaType == "video") {
                                        // skip streams with an unknown decoder
                                        val decoderImplementation =
                                            stats["decoderImplementation"]
                                        // A video stream whose decoder is reported as "unknown" is
                                        // skipped after its empty ParsedConsumerStats entry was
                                        // created, so the consumer appears with no video or audio
                                        // records in this result.
                                        if (decoderImplementation != null && decoderImplementation == "unknown") {
                                            continue
                                        }
                                        // inbound stream data
                                        inboundVideoStreamStats =
                                            InboundVideoStreamStats(
                                                framesDecoded = stats["framesDecoded"].toString().toDoubleOrNull(),
                                                keyFramesDecoded =
                                                    stats["keyFramesDecoded"].toString().toDoubleOrNull(),
                                                framesReceived = stats["framesReceived"].toString().toDoubleOrNull(),
                                                decoderImplementation =
                                                    stats["decoderImplementation"] as String?,
                                                frameHeight = stats["frameHeight"].toString().toDoubleOrNull(),
                                                frameWidth = stats["frameWidth"].toString().toDoubleOrNull(),
                                                droppedFrames = stats["droppedFrames"].toString().toDoubleOrNull(),
                                                frameRateMean = stats["frameRateMean"].toString().toDoubleOrNull(),
                                                framesDropped = stats["framesDropped"].toString().toDoubleOrNull(),
                                                framesPerSecond =
                                                    stats["framesPerSecond"].toString().toDoubleOrNull(),
                                                firCount = stats["firCount"].toString().toDoubleOrNull(),
                                                bytesReceived = stats["bytesReceived"].toString().toDoubleOrNull(),
                                                packetsReceived =
                                                    stats["packetsReceived"].toString().toDoubleOrNull(),
                                                packetsLost = stats["packetsLost"].toString().toDoubleOrNull(),
                                                jitter = stats["jitter"].toString().toDoubleOrNull(),
                                                nackCount = stats["nackCount"].toString().toDoubleOrNull()
                                            )
                                        // The record is stored under its stream id, while the
                                        // consumer entry holds only the id;
                                        // getConsumerStatsFromReport looks the record up again
                                        // through that id.
                                        parsedStatsHolder.inboundVideoRtp[consumerStreamId] =
                                            inboundVideoStreamStats

                                        // add dedicated ref to consumer stats map
                                        parsedStatsHolder.consumerStreamMap[consumerId]
                                            ?.inboundVideoRtpId
                                            ?.add(consumerStreamId)
                                        // Runs only for video streams that were parsed, so skipped
                                        // or filtered streams never change the stored total or the
                                        // frozen state.
                                        processInboundConsumerVideoStats(
                                            consumerId,
                                            overallStatsForConsumer,
                                            inboundVideoStreamStats
                                        )
                                    } else if (mediaType == "audio") {
                                        // inbound stream data
                                        inboundAudioStreamStats =
                                            InboundAudioStreamStats(
                                                audioLevel = stats["audioLevel"].toString().toDoubleOrNull(),
                                                concealedSamples =
                                                    stats["concealedSamples"].toString().toDoubleOrNull(),
                                                concealmentEvents =
                                                    stats["concealmentEvents"].toString().toDoubleOrNull(),
                                                jitterBufferDelay =
                                                    stats["jitterBufferDelay"].toString().toDoubleOrNull(),
                                                jitterBufferEmittedCount =
                                                    stats["jitterBufferEmittedCount"].toString().toDoubleOrNull(),
                                                totalAudioEnergy =
                                                    stats["totalAudioEnergy"].toString().toDoubleOrNull(),
                                                totalSamplesDuration =
                                                    stats["totalSamplesDuration"].toString().toDoubleOrNull(),
                                                totalSamplesReceived =
                                                    stats["totalSamplesReceived"].toString().toDoubleOrNull(),
                                                bytesReceived = stats["bytesReceived"].toString().toDoubleOrNull(),
                                                packetsReceived =
                                                    stats["packetsReceived"].toString().toDoubleOrNull(),
                                                packetsLost = stats["packetsLost"].toString().toDoubleOrNull(),
                                                jitter = stats["jitter"].toString().toDoubleOrNull(),
                                                nackCount = stats["nackCount"].toString().toDoubleOrNull()
                                            )
                                        // Keyed by stream id like the video records, and resolved
                                        // later through inboundAudioRtpId.
                                        parsedStatsHolder.inboundAudioRtp[consumerStreamId] =
                                            inboundAudioStreamStats

                                        // add dedicated ref to consumer stats map
                                        parsedStatsHolder.consumerStreamMap[consumerId]
                                            ?.inboundAudioRtpId
                                            ?.add(consumerStreamId)
                                        // Audio stall detection uses the same per-consumer totals
                                        // object as video, but a separate field and frozen set.
                                        processInboundConsumerAudioStats(
                                            consumerId,
                                            overallStatsForConsumer,
                                            inboundAudioStreamStats
                                        )
                                    }
                                }
                            }
                        }
                    }

                    "outbound-rtp" -> {
                        // Producer counterpart of the inbound branch. The stream id is attributed
                        // to ownerId when given, otherwise to the producer recorded in
                        // outboundProducerMap.
                        val producerStreamId = stat.id
                        val producerId =
                            if (ownerId != null) ProducerId(ownerId) else outboundProducerMap[producerStreamId]
                        if (producerId != null) {
                            val mediaType = stats["mediaType"]
                            val foundMediaType = listOf("video", "audio").firstOrNull { mediaType == it }
                            if (foundMediaType != null) {
                                // As on the inbound side, an unrecorded outbound stream marks the
                                // producer side stale, and getProcessedStats then returns no
                                // producer list.
                                if (outboundProducerMap[producerStreamId] == null) {
                                    parsedStatsHolder.staleProducerStreamMap = true
                                    continue
                                }
                                // Unlike the inbound branch, parsing is not limited to the first
                                // stream, so a producer with several outbound streams collects all
                                // of them in its id lists.
                                if (!parsedStatsHolder.producerStreamMap.containsKey(producerId)) {
                                    parsedStatsHolder.producerStreamMap[producerId] =
                                        ParsedProducerStats(
                                            mutableListOf(),
                                            mutableListOf()
                                        )
                                }
                                // Outbound video streams whose decoderImplementation member is
                                // "unknown" are skipped. The producer entry created above stays,
                                // possibly with empty lists.
                                if (mediaType == "video") {
                                    // skip streams with an unknown decoder
                                    val decoderImplementation = stats["decoderImplementation"]
                                    if (decoderImplementation != null && decoderImplementation == "unknown") {
                                        continue
                                    }
                                    // This remote record is built from the outbound stat's own
                                    // members. The step after the main loop replaces remoteData
                                    // for every outbound stream, so the value kept comes from
                                    // remote-inbound-rtp stats, or is null when none matches.
                                    remoteInboundStreamStats =
                                        RemoteInboundStreamStats(
                                            jitter = stats["jitter"].toString().toDoubleOrNull(),
                                            fractionLost =
                                                stats["fractionLost"].toString().toDoubleOrNull(),
                                            roundTripTime =
                                                stats["roundTripTime"].toString().toDoubleOrNull(),
                                            roundTripTimeMeasurements =
                                                stats["roundTripTimeMeasurements"].toString().toDoubleOrNull(),
                                            totalRoundTripTime =
                                                stats["totalRoundTripTime"].toString().toDoubleOrNull(),
                                            packetsLost = stats["packetsLost"].toString().toDoubleOrNull(),
                                            localId = stats["localId"] as String?
                                        )
                                    outboundVideoStreamStats =
                                        OutboundVideoStreamStats(
                                            hugeFramesSent =
                                                stats["hugeFramesSent"].toString().toDoubleOrNull(),
                                            pliCount = stats["pliCount"].toString().toDoubleOrNull(),
                                            qpSum = stats["qpSum"].toString().toDoubleOrNull(),
                                            framesEncoded =
                                                stats["framesEncoded"].toString().toDoubleOrNull(),
                                            framesSent = stats["framesSent"].toString().toDoubleOrNull(),
                                            keyFramesEncoded =
                                                stats["keyFramesEncoded"].toString().toDoubleOrNull(),
                                            encoderImplementation =
                                                stats["encoderImplementation"] as String?,
                                            qualityLimitationReason =
                                                stats["qualityLimitationReason"] as String?,
                                            qualityLimitationResolutionChanges =
                                                stats["qualityLimitationResolutionChanges"].toString().toDoubleOrNull(),
                                            totalEncodeTime =
                                                stats["totalEncodeTime"].toString().toDoubleOrNull(),
                                            totalPacketSendDelay =
                                                stats["totalPacketSendDelay"].toString().toDoubleOrNull(),
                                            frameHeight = stats["frameHeight"].toString().toDoubleOrNull(),
                                            frameWidth = stats["frameWidth"].toString().toDoubleOrNull(),
                                            droppedFrames = stats["droppedFrames"].toString().toDoubleOrNull(),
                                            frameRateMean = stats["frameRateMean"].toString().toDoubleOrNull(),
                                            framesDropped = stats["framesDropped"].toString().toDoubleOrNull(),
                                            framesPerSecond =
                                                stats["framesPerSecond"].toString().toDoubleOrNull(),
                                            firCount = stats["firCount"].toString().toDoubleOrNull(),
                                            bytesSent = stats["bytesSent"].toString().toDoubleOrNull(),
                                            packetsSent = stats["packetsSent"].toString().toDoubleOrNull(),
                                            retransmittedBytesSent =
                                                stats["retransmittedBytesSent"].toString().toDoubleOrNull(),
                                            retransmittedPacketsSent =
                                                stats["retransmittedPacketsSent"].toString().toDoubleOrNull(),
                                            remoteData = remoteInboundStreamStats,
                                            nackCount = stats["nackCount"].toString().toDoubleOrNull()
                                        )
                                    // Keyed by stream id; the step after the loop matches this key
                                    // against remote-inbound localId values.
                                    parsedStatsHolder.outboundVideoRtp[producerStreamId] =
                                        outboundVideoStreamStats

                                    // add dedicated ref to producer stats map
                                    parsedStatsHolder.producerStreamMap[producerId]
                                        ?.outboundVideoRtpId
                                        ?.add(producerStreamId)
                                } else if (mediaType == "audio") {
                                    // outbound stream data
                                    outboundAudioStreamStats =
                                        OutboundAudioStreamStats(
                                            bytesSent = stats["bytesSent"].toString().toDoubleOrNull(),
                                            packetsSent = stats["packetsSent"].toString().toDoubleOrNull(),
                                            retransmittedBytesSent =
                                                stats["retransmittedBytesSent"].toString().toDoubleOrNull(),
                                            retransmittedPacketsSent =
                                                stats["retransmittedPacketsSent"].toString().toDoubleOrNull(),
                                            remoteData = null,
                                            nackCount = stats["nackCount"].toString().toDoubleOrNull()
                                        )
                                    // Audio remoteData starts as null. It is filled in after the
                                    // loop from a remote-inbound-rtp record whose localId equals
                                    // this stream id.
                                    parsedStatsHolder.outboundAudioRtp[producerStreamId] =
                                        outboundAudioStreamStats

                                    // add dedicated ref to producer stats map
                                    parsedStatsHolder.producerStreamMap[producerId]
                                        ?.outboundAudioRtpId
                                        ?.add(producerStreamId)
                                }
                            }
                        }
                    }

                    "remote-inbound-rtp" -> {
                        // for outbound stream: outbound stream specific remote data
                        remoteInboundStreamStats =
                            RemoteInboundStreamStats(
                                jitter = stats["jitter"].toString().toDoubleOrNull(),
                                fractionLost = stats["fractionLost"].toString().toDoubleOrNull(),
                                roundTripTime = stats["roundTripTime"].toString().toDoubleOrNull(),
                                roundTripTimeMeasurements =
                                    stats["roundTripTimeMeasurements"].toString().toDoubleOrNull(),
                                totalRoundTripTime =
                                    stats["totalRoundTripTime"].toString().toDoubleOrNull(),
                                packetsLost = stats["packetsLost"].toString().toDoubleOrNull(),
                                localId = stats["localId"] as String?
                            )
                        // localId is the id of the outbound-rtp stream that this remote record
                        // describes, and it becomes the map key. Records without it are dropped,
                        // and a later record with the same localId replaces an earlier one.
                        val localId = remoteInboundStreamStats.localId
                        if (localId != null) {
                            parsedStatsHolder.remoteInboundRtp[localId] =
                                remoteInboundStreamStats
                        }
                    }
                    "transport" -> {
                        // check current dtls state
                        val dtlsStateList =
                            listOf("closed", "connected", "connecting", "failed", "new")
                        // The received dtlsState is checked against the known values only for
                        // logging. An unrecognised or missing value is still stored unchanged in
                        // the transport record.
                        val receivedDTLSState = stats["dtlsState"] as String?
                        val identifiedDTLSState =
                            dtlsStateList.firstOrNull { receivedDTLSState == it }
                        if (identifiedDTLSState == null) {
                            logger.warn("dtlsState not in identified state of list")
                        }

                        // check ice role
                        val iceRoleList = listOf("controlled", "controlling", "unknown")
                        val receivedIceRole = stats["iceRole"] as String?
                        val identifiedIceRole = iceRoleList.firstOrNull { receivedIceRole == it }
                        // Same rule for iceRole: an unknown value is logged as a warning and
                        // stored as received.
                        if (identifiedIceRole == null) {
                            logger.warn("iceRole not in identified state of list")
                        }
                        val bytesReceived =
                            stats["bytesReceived"].toString().toDoubleOrNull()
                        val bytesSent = stats["bytesSent"].toString().toDoubleOrNull()
                        val roundTripTime =
                            stats["roundTripTime"].toString().toDoubleOrNull()
                        val totalRoundTripTime =
                            stats["totalRoundTripTime"].toString().toDoubleOrNull()
                        val availableOutgoingBitrate =
                            stats["availableOutgoingBitrate"].toString().toDoubleOrNull()
                        val availableIncomingBitrate =
                            stats["availableIncomingBitrate"].toString().toDoubleOrNull()
                        val dtlsCipher = stats["dtlsCipher"] as String?
                        val packetsReceived =
                            stats["packetsReceived"].toString().toDoubleOrNull()
                        val packetsSent = stats["packetsSent"].toString().toDoubleOrNull()
                        transport =
                            WebRtcTransportStats(
                                bytesReceived = bytesReceived,
                                bytesSent = bytesSent,
                                roundTripTime = roundTripTime,
                                totalRoundTripTime = totalRoundTripTime,
                                availableOutgoingBitrate =
                                    availableOutgoingBitrate,
                                availableIncomingBitrate =
                                    availableIncomingBitrate,
                                dtlsCipher = dtlsCipher,
                                dtlsState = receivedDTLSState,
                                iceRole = receivedIceRole,
                                packetsReceived = packetsReceived,
                                packetsSent = packetsSent
                            )
                        // When the reports hold several transport stats, the last one read is the
                        // one kept.
                        parsedStatsHolder.transport = transport
                    }

                    "candidate-pair" -> {
                        // only the nominated candidate pair is used
                        if (stats["nominated"] != null && parseBoolean(stats["nominated"])) {
                            // Pairs that are not nominated are ignored. When several pairs are
                            // nominated, the last one in iteration order is kept.
                            candidatePair =
                                IceCandidatePairStats(
                                    bytesReceived = stats["bytesReceived"].toString().toDoubleOrNull(),
                                    bytesSent = stats["bytesSent"].toString().toDoubleOrNull(),
                                    currentRoundTripTime =
                                        stats["currentRoundTripTime"].toString().toDoubleOrNull(),
                                    totalRoundTripTime =
                                        stats["totalRoundTripTime"].toString().toDoubleOrNull(),
                                    availableOutgoingBitrate =
                                        stats["availableOutgoingBitrate"].toString().toDoubleOrNull(),
                                    availableIncomingBitrate =
                                        stats["availableIncomingBitrate"].toString().toDoubleOrNull()
                                )
                            // The transport merge after the loop reads the pair from
                            // parsedStatsHolder, not from the local variable.
                            parsedStatsHolder.candidatePair = candidatePair
                        }
                    }
                }
            }
        }

        // post iteration assignment for all outbound rtp records
        parsedStatsHolder.outboundVideoRtp.forEach { (key, value) ->
            value.remoteData = parsedStatsHolder.remoteInboundRtp[key]
        }
        // Outbound streams are linked to remote-inbound records only after the main loop, because
        // a remote-inbound-rtp stat can come before or after the outbound stream it describes.
        // Each outbound stream, video above and audio here, gets the record keyed by its own
        // stream id, or null when none exists.
        parsedStatsHolder.outboundAudioRtp.forEach { (key, value) ->
            value.remoteData = parsedStatsHolder.remoteInboundRtp[key]
        }

        // candidate pair and transport mapping post iteration
        if (parsedStatsHolder.candidatePair != null) {
            // With a transport record present, three of its values are replaced from the nominated
            // pair: totalRoundTripTime, availableOutgoingBitrate, and roundTripTime, which is
            // taken from currentRoundTripTime. Bytes, incoming bitrate and DTLS fields keep the
            // transport's own values. Without a transport record, one is built from the pair
            // alone, with DTLS, ICE role and packet fields set to null.
            if (parsedStatsHolder.transport != null) {
                // updates transport local stats
                parsedStatsHolder.transport!!.totalRoundTripTime =
                    parsedStatsHolder.candidatePair!!.totalRoundTripTime
                parsedStatsHolder.transport!!.availableOutgoingBitrate =
                    parsedStatsHolder.candidatePair!!.availableOutgoingBitrate
                parsedStatsHolder.transport!!.roundTripTime =
                    parsedStatsHolder.candidatePair!!.currentRoundTripTime
            } else {
                // no transport stats: derive them from the candidate pair
                parsedStatsHolder.transport =
                    WebRtcTransportStats(
                        bytesReceived = parsedStatsHolder.candidatePair!!.bytesReceived,
                        bytesSent = parsedStatsHolder.candidatePair!!.bytesSent,
                        roundTripTime = parsedStatsHolder.candidatePair!!.currentRoundTripTime,
                        totalRoundTripTime = parsedStatsHolder.candidatePair!!.totalRoundTripTime,
                        availableOutgoingBitrate =
                            parsedStatsHolder.candidatePair!!.availableOutgoingBitrate,
                        availableIncomingBitrate =
                            parsedStatsHolder.candidatePair!!.availableIncomingBitrate,
                        dtlsCipher = null,
                        dtlsState = null,
                        iceRole = null,
                        packetsReceived = null,
                        packetsSent = null
                    )
            }
        }

        // remote inbound rtp mapping
        // if roundTripTime exists, choose highest one of group, if not Null
        if (parsedStatsHolder.transport != null) {
            // The transport's round trip time is replaced only when it is already non-null. The
            // new value is the largest remote-inbound roundTripTime, together with that same
            // record's totalRoundTripTime. Example: remote records with 0.04 and 0.11 give 0.11
            // and the second record's total; with no remote-inbound records, both fields become
            // 0.0.
            if (parsedStatsHolder.transport!!.roundTripTime != null) {
                // Starting at 0.0 means only positive round trip times can be chosen; zero or
                // negative values leave the 0.0 start in place.
                var highestRoundTripTime = 0.0
                var totalRoundTripTime = 0.0
                parsedStatsHolder.remoteInboundRtp.forEach { (_, value) ->
                    if (value.roundTripTime != null && value.roundTripTime!! > highestRoundTripTime) {
                        highestRoundTripTime = value.roundTripTime!!
                        totalRoundTripTime = value.totalRoundTripTime!!
                    }
                }
                parsedStatsHolder.transport!!.roundTripTime = highestRoundTripTime
                parsedStatsHolder.transport!!.totalRoundTripTime = totalRoundTripTime
            }
        }

        return parsedStatsHolder
    }

    /**
     * Parses each producer's own report with its id as owner. Producers without stats, or whose
     * parse yields no entry, are left out of the list. Each call also refreshes
     * outboundProducerMap for the producers it reads.
     */
    override suspend fun getProducersReport(producers: List<Producer>): List<ProducerStatistics> {
        return producers.mapNotNull { producer ->
            generateProducerStreamMap(producer, true)
        }
    }

    /**
     * Same as the producer report but for consumers. Because inbound streams are parsed, this call
     * also advances packet totals and can emit pause or resume events.
     */
    override suspend fun getConsumersReport(consumers: List<Consumer>): List<ConsumerStatistics> {
        return consumers.mapNotNull { consumer ->
            generateConsumerStreamMap(consumer, true)
        }
    }

    /**
     * Wraps the single transport report in a list so parseRTCReport can take it; a null report
     * gives an empty list.
     */
    override suspend fun getTransportReport(transport: Transport): List<RtcStatsReport> {
        val report = transport.getStats()
        return listOfNotNull(report)
    }

    /**
     * Parses one transport's full report without an owner id, so every stream is attributed
     * through the registration maps. A side whose map turned out stale gets null instead of a
     * list, while the transport record is returned in every case.
     */
    override suspend fun getProcessedStats(
        transport: Transport,
        consuming: Boolean,
        producing: Boolean
    ): ProcessedStatsReport {
        // gets transport stats and processes them
        val transportStats = getTransportReport(transport)
        // Unlike the per-producer and per-consumer paths in this class, this one keeps transport
        // and candidate-pair stats, so it is the path here that produces transport data.
        val parsedStats =
            parseRTCReport(
                transportStats,
                listOf(
                    "transport",
                    "candidate-pair",
                    "inbound-rtp",
                    "outbound-rtp",
                    "remote-inbound-rtp"
                )
            )
        // consuming and producing are passed through unchanged. parsedStats.transport is null when
        // the report had neither transport stats nor a nominated candidate pair.
        val _transportStats =
            TransportStatistics(
                transport.id,
                consuming,
                producing,
                parsedStats.transport
            )
        // A stale flag means at least one stream in the report was not in the registration maps.
        // That whole side is then reported as null rather than as a partial list.
        val producersStats =
            if (parsedStats.staleProducerStreamMap) {
                null
            } else {
                getProducerStatsFromReport(parsedStats)
            }
        val consumersStats =
            if (parsedStats.staleConsumerStreamMap) {
                null
            } else {
                getConsumerStatsFromReport(parsedStats)
            }
        return ProcessedStatsReport(_transportStats, producersStats, consumersStats)
    }

    // see parsedStatsHolder.producerStreamMap
    override fun getProducerStatsFromReport(report: ParsedRTCStats): List<ProducerStatistics> {
        val producerReport = mutableListOf<ProducerStatistics>()
        try {
            for ((key, value) in report.producerStreamMap) {
                val producerStats = key.value
                producerReport.add(
                    ProducerStatistics(
                        producerId = producerStats,
                        videoStats = value.outboundVideoRtpId.map { report.outboundVideoRtp[it]!! },
                        audioStats = value.outboundAudioRtpId.map { report.outboundAudioRtp[it]!! }
                    )
                )
            }
        } catch (err: Error) {
            logger.error("getProducersStatsFromReport:  $err, $report")
        }
        return producerReport
    }

    /**
     * Consumer counterpart of getProducerStatsFromReport. It also attaches the peer id and
     * producer id from consumerPeerIdMap, which are null for consumers that were never registered.
     */
    override fun getConsumerStatsFromReport(report: ParsedRTCStats): List<ConsumerStatistics> {
        val consumerReport = mutableListOf<ConsumerStatistics>()
        try {
            for ((key, value) in report.consumerStreamMap) {
                val consumerStats = key.value
                consumerReport.add(
                    ConsumerStatistics(
                        consumerId = consumerStats,
                        peerId = consumerPeerIdMap[key]?.peerId,
                        producerId = consumerPeerIdMap[key]?.producerId,
                        videoStats = value.inboundVideoRtpId.map { report.inboundVideoRtp[it]!! },
                        audioStats = value.inboundAudioRtpId.map { report.inboundAudioRtp[it]!! }
                    )
                )
            }
        } catch (err: Error) {
            logger.error("getConsumerStatsFromReport:  $err, $report")
        }
        return consumerReport
    }

    /**
     * Checks ICE connectivity by starting only the host connectivity test. The done closure
     * receives the config, this object and the relay and reflexive result holders, so it is where
     * any further tests are started. Exceptions thrown while setting up or starting the test are
     * reported through observer.onError.
     */
    override suspend fun getConnectivity(
        iceServers: List<IceServer>,
        observer: TestObserver
    ) {
        try {
            // An empty list switches to fallBackIceServers; a non-empty list is used exactly as
            // given, with nothing added.
            val finalIceServers =
                if (iceServers.isEmpty()) {
                    fallBackIceServers
                } else {
                    iceServers
                }
            val config = RtcConfiguration(iceServers = finalIceServers)

            // These holders are shared by the closures created here, so results stored by one test
            // are visible to the failure callback later. All three start empty.
            val hostConnTestResult = AtomicReference<TestResult?>()
            val relayConnTestResult = AtomicReference<TestResult?>()
            val reflexiveConnTestResult = AtomicReference<TestResult?>()

            val onHostConnTestDone =
                CallStatsMeasurementsGetConnectivityOnHostConnTestDoneClosure(
                    hostConnTestResult,
                    config,
                    this,
                    relayConnTestResult,
                    reflexiveConnTestResult,
                    observer
                )
            // The failure callback reports whatever results have been stored so far, so any of the
            // three connectivity values can be null.
            val onHostConnTestFailure = { reason: String ->
                logger.error("Host Connectivity Failed! reason: $reason")
                observer.onFailure(
                    reason,
                    IceConnectivity(
                        host = hostConnTestResult.get()?.connectivity,
                        relay = relayConnTestResult.get()?.connectivity,
                        reflexive = reflexiveConnTestResult.get()?.connectivity
                    )
                )
            }
            // Failures reach onHostConnTestFailure through the wrapping closure, and a successful
            // host test reaches onHostConnTestDone.
            val hostConnTest =
                HostConnectivityTest(
                    config,
                    onHostConnTestDone,
                    CallStatsMeasurementsGetConnectivityHostConnTestClosure(onHostConnTestFailure),
                    coroutineScope,
                    logger
                )
            hostConnTest.start(5000)
        } catch (e: Exception) {
            logger.error("Error while executing connectivity tests: $e")
            observer.onError(e)
        }
    }

    /**
     * Runs a single DataThroughputTest against the chosen ICE servers and turns its result into
     * ThroughputInformation. Only throughput, rtt and backendRtt come from the test; fractionLoss
     * and jitter are always reported as 0. Exceptions during setup or start go to
     * observer.onError.
     */
    override suspend fun getThroughput(
        iceServers: List<IceServer>,
        observer: TestObserver
    ) {
        try {
            val finalIceServers =
                if (iceServers.isEmpty()) {
                    fallBackIceServers
                } else {
                    iceServers
                }
            val config = RtcConfiguration(iceServers = finalIceServers)

            // done casts the untyped result to DataThroughputTestResults; failed passes the reason
            // on with no partial results.
            val test =
                DataThroughputTest(
                    config = config,
                    done = { data ->
                        val results = data as DataThroughputTestResults
                        observer.onDone(
                            ThroughputInformation(
                                throughput = results.throughput,
                                fractionLoss = 0L,
                                rtt = results.rtt,
                                jitter = 0L,
                                backendRtt = results.backendRtt
                            )
                        )
                    },
                    failed = { reason ->
                        logger.error("Throughput test failed! Reason: $reason")
                        observer.onFailure(reason, null)
                    },
                    coroutineScope = coroutineScope,
                    logger = logger
                )
            test.start(20000)
        } catch (e: Exception) {
            logger.error("Error while executing throughput tests: $e")
            observer.onError(e)
        }
    }

    /**
     * Starts the connectivity and throughput tests in turn, each with its own
     * InternalTestObserver, and calls observer.onDone only once both have a result, from whichever
     * callback arrives second. Example: throughput finishes first and its result is kept; when
     * connectivity then finishes, one NetworkQualityInformation combining both is sent. A failure
     * or error from either test is forwarded at once.
     */
    override suspend fun getNetworkQuality(
        iceServers: List<IceServer>,
        observer: TestObserver
    ) {
        try {
            // Shared by both observers' callbacks. A result of an unexpected type is stored as
            // null by the as? cast, so that side never counts as finished.
            var connTestResult: IceConnectivity? = null
            var throughputTestResult: ThroughputInformation? = null
            val connTestObserver =
                InternalTestObserver(
                    onDoneCb = { _result ->
                        val result = _result as? IceConnectivity
                        connTestResult = result
                        if (connTestResult != null && throughputTestResult != null) {
                            // throughputTestResult is read with !! because it is a captured var,
                            // which Kotlin cannot smart-cast inside the lambda even after the null
                            // check.
                            observer.onDone(
                                NetworkQualityInformation(
                                    connectivity = connTestResult,
                                    throughput = throughputTestResult!!.throughput,
                                    fractionLoss = throughputTestResult!!.fractionLoss,
                                    rtt = throughputTestResult!!.rtt,
                                    jitter = throughputTestResult!!.jitter,
                                    backendRtt = throughputTestResult!!.backendRtt
                                )
                            )
                        }
                    },
                    onFailureCb = { reason, _ ->
                        observer.onFailure(reason, null)
                    },
                    onErrorCb = { observer.onError(it) }
                )
            val throughputTestObserver =
                InternalTestObserver(
                    onDoneCb = { _result ->
                        val result = _result as? ThroughputInformation
                        throughputTestResult = result
                        if (connTestResult != null && throughputTestResult != null) {
                            // The same combined result is built here when throughput is the second
                            // test to finish.
                            observer.onDone(
                                NetworkQualityInformation(
                                    connectivity = connTestResult,
                                    throughput = throughputTestResult!!.throughput,
                                    fractionLoss = throughputTestResult!!.fractionLoss,
                                    rtt = throughputTestResult!!.rtt,
                                    jitter = throughputTestResult!!.jitter,
                                    backendRtt = throughputTestResult!!.backendRtt
                                )
                            )
                        }
                    },
                    onFailureCb = { reason, _ ->
                        observer.onFailure(reason, null)
                    },
                    onErrorCb = { observer.onError(it) }
                )

            // Both calls use the same iceServers, so an empty list makes both tests use
            // fallBackIceServers.
            getConnectivity(iceServers = iceServers, observer = connTestObserver)
            getThroughput(iceServers = iceServers, observer = throughputTestObserver)
        } catch (e: Exception) {
            logger.error("Error while executing network quality test: $e")
            observer.onError(e)
        }
    }

    /**
     * Runs getNetworkQuality and repackages its combined result as NetworkInformation.
     * effectiveNetworkType is always null, and turnConnectivity is the relay connectivity value.
     * Failures pass through with the reason and lastUpdatedResults, which the observers in
     * getNetworkQuality always set to null.
     */
    override suspend fun getNetworkInfo(iceServers: List<IceServer>, observer: TestObserver) {
        try {
            val resultObserver =
                InternalTestObserver(
                    onDoneCb = { _result ->
                        val results = _result as NetworkQualityInformation
                        val connTestResult = results.connectivity

                        observer.onDone(
                            NetworkInformation(
                                // TURN connectivity is the relay test's result.
                                turnConnectivity = connTestResult?.relay,
                                effectiveNetworkType = null,
                                connectivity = connTestResult,
                                throughput = results.throughput,
                                fractionLoss = results.fractionLoss,
                                rtt = results.rtt,
                                jitter = results.jitter,
                                backendRtt = results.backendRtt
                            )
                        )
                    },
                    onFailureCb = { reason, lastUpdatedResults ->
                        observer.onFailure(reason, lastUpdatedResults)
                    },
                    onErrorCb = { observer.onError(it) }
                )

            getNetworkQuality(iceServers = iceServers, observer = resultObserver)
        } catch (e: Exception) {
            logger.error("Error while executing network quality test: $e")
            observer.onError(e)
        }
    }
}
