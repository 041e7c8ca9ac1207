/*
 * Defines the closed set of SFU media events, each keeping its payload in module-internal fields:
 * session descriptions, transports, consumers, producers, untyped maps, or WebRTC senders and
 * receivers. Wrapped in SfuEmitData, they travel as MediaEmitData, and because the class is sealed
 * a when over it can cover every case without an else branch.
 */
package com.mireto.realtimekit.internal.media.webrtc

import com.mireto.realtimekit.internal.media.GenericHandlerResult
import com.mireto.realtimekit.internal.media.webrtc.consumer.Consumer
import com.mireto.realtimekit.internal.media.webrtc.consumer.ConsumerId
import com.mireto.realtimekit.internal.media.webrtc.consumer.ConsumerStateObject
import com.mireto.realtimekit.internal.media.webrtc.producer.Producer
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerId
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerState
import com.mireto.realtimekit.internal.media.webrtc.transport.Transport
import com.shepeliev.webrtckmp.RtpReceiver
import com.shepeliev.webrtckmp.RtpSender
import com.shepeliev.webrtckmp.SessionDescription

sealed class SfuMediaEvents : MediaEvents() {
    class Renegotiate(internal val sdp: SessionDescription) : SfuMediaEvents()
    class RenegotiateAnswer(internal val sdp: SessionDescription) : SfuMediaEvents()
    class ReconnectTransport(internal val transport: Transport) : SfuMediaEvents()
    class NewConsumer(internal val consumer: Consumer) : SfuMediaEvents()
    class NewProducer(internal val producer: Producer) : SfuMediaEvents()

    /**
     * Both fields default to null, so Close() with no arguments is valid and handlers must cope
     * with neither a reason nor a result.
     */
    class Close(internal val reason: String? = null, internal val result: GenericHandlerResult? = null) : SfuMediaEvents()
    class Connect(internal val sdp: SessionDescription) : SfuMediaEvents()
    class ConnectAnswer(internal val sdp: SessionDescription) : SfuMediaEvents()
    /**
     * These maps are untyped, so readers look up keys and cast values, and a missing key gives
     * null.
     */
    class Produce(internal val map: Map<String, Any?>) : SfuMediaEvents()
    class ProduceAnswer(internal val map: Map<String, Any?>) : SfuMediaEvents()
    class Rejoin(internal val force: Boolean = false) : SfuMediaEvents()

    /**
     * Pause, Resume and TrackEnded carry no data, so each is a singleton matched by identity.
     */
    object Pause : SfuMediaEvents()
    object Resume : SfuMediaEvents()

    object TrackEnded : SfuMediaEvents()

    class ConnectionStateChanged(internal val state: SfuConnectionState) : SfuMediaEvents()
    /**
     * The library type is fully qualified because this nested IceCandidate class shadows the same
     * name here.
     */
    class IceCandidate(internal val candidate: com.shepeliev.webrtckmp.IceCandidate) : SfuMediaEvents()
    class DataChannelMessage(internal val map: Map<String, Any?>) : SfuMediaEvents()

    // sfu consumers //
    class ConsumePeer(internal val producers: List<ProducerState>) : SfuMediaEvents()
    /**
     * Consumer state is keyed by ProducerId, so the map holds at most one ConsumerStateObject per
     * producer.
     */
    class ConsumePeerAnswer(
        internal val sdp: SessionDescription,
        internal val consumersMap: Map<ProducerId, ConsumerStateObject>,
    ) : SfuMediaEvents()

    // e2ee events
    class E2EEProducerActive(internal val producerId: ProducerId, internal val sender: RtpSender, internal val appData: Map<String, Any?>) : SfuMediaEvents()
    /**
     * Consumer events also carry participantId in both active and inactive forms, which producer
     * events do not.
     */
    class E2EEConsumerActive(internal val consumerId: ConsumerId, internal val receiver: RtpReceiver, internal val participantId: String, internal val appData: Map<String, Any?>) : SfuMediaEvents()
    class E2EEProducerInactive(internal val producerId: ProducerId) : SfuMediaEvents()
    class E2EEConsumerInactive(internal val consumerId: ConsumerId, internal val participantId: String) : SfuMediaEvents()

}
