/*
 * Holds one parsed stats snapshot: optional transport and candidate-pair entries, five maps of RTP
 * stream stats keyed by string id, and maps from ProducerId and ConsumerId to their parsed stream
 * details.
 */
package com.mireto.realtimekit.internal.callstats.models

import com.mireto.realtimekit.internal.media.webrtc.consumer.ConsumerId
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerId

/**
 * Every field defaults to null, an empty collection or false, so a parser can fill a bare instance
 * step by step; copy() reuses the same map instances, so changes made through a copy also show in
 * the original.
 */
data class ParsedRTCStats(
    var transport: WebRtcTransportStats? = null,
    var candidatePair: IceCandidatePairStats? = null,
    val outboundVideoRtp: MutableMap<String, OutboundVideoStreamStats> = mutableMapOf(),
    val inboundVideoRtp: MutableMap<String, InboundVideoStreamStats> = mutableMapOf(),
    val outboundAudioRtp: MutableMap<String, OutboundAudioStreamStats> = mutableMapOf(),
    val inboundAudioRtp: MutableMap<String, InboundAudioStreamStats> = mutableMapOf(),
    val remoteInboundRtp: MutableMap<String, RemoteInboundStreamStats> = mutableMapOf(),
    val producerStreamMap: MutableMap<ProducerId, ParsedProducerStats> = mutableMapOf(),
    val consumerStreamMap: MutableMap<ConsumerId, ParsedConsumerStats> = mutableMapOf(),
    var staleProducerStreamMap: Boolean = false,
    var staleConsumerStreamMap: Boolean = false,
)
