package com.mireto.realtimekit.internal.callstats.models

import com.mireto.realtimekit.internal.media.webrtc.consumer.ConsumerId
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerId

/**
 * Data model representing the parsed datamodel of RTCStats.
 */
internal data class ParsedRTCStats(
  var transport: WebRtcTransportStats? = null,
  var candidatePair: IceCandidatePairStats? = null,

  val outboundVideoRtp: MutableMap<String, OutboundVideoStreamStats> = mutableMapOf(),
  val inboundVideoRtp: MutableMap<String, InboundVideoStreamStats> = mutableMapOf(),
  val outboundAudioRtp: MutableMap<String, OutboundAudioStreamStats> = mutableMapOf(),
  val inboundAudioRtp: MutableMap<String, InboundAudioStreamStats> = mutableMapOf(),
  val remoteInboundRtp: MutableMap<String, RemoteInboundStreamStats> = mutableMapOf(),

  // key: producerId
  val producerStreamMap: MutableMap<ProducerId, ParsedProducerStats> = mutableMapOf(),
  // key: consumerId
  val consumerStreamMap: MutableMap<ConsumerId, ParsedConsumerStats> = mutableMapOf(),

  var staleProducerStreamMap: Boolean = false,
  var staleConsumerStreamMap: Boolean = false,
)
