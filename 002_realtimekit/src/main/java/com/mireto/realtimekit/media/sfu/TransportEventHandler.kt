/*
 * Turns the media events raised by one transport into work for the SFU client. Signalling events
 * (connect, renegotiate, produce, consume-peer) become requests through the client's socket
 * handler. The server's session descriptions go back to the same transport as answer events on its
 * external observer. Data-channel messages are answered on their channel or become client events
 * such as reconnect or rejoin. Close events tear down the client's consumers or producers,
 * depending on the transport's direction. Request failures inside the guarded blocks are logged
 * rather than rethrown.
 */
package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.CodecOptions
import com.mireto.realtimekit.internal.media.sdp.SdpSession
import com.mireto.realtimekit.internal.media.webrtc.SfuConnectionState
import com.mireto.realtimekit.internal.media.webrtc.SfuEmitData
import com.mireto.realtimekit.internal.media.webrtc.SfuMediaEvents
import com.mireto.realtimekit.internal.media.webrtc.consumer.ConsumerId
import com.mireto.realtimekit.internal.media.webrtc.consumer.ConsumerStateObject
import com.mireto.realtimekit.internal.media.webrtc.datachannel.DCMessage
import com.mireto.realtimekit.internal.media.webrtc.datachannel.DataChannel
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerId
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerState
import com.mireto.realtimekit.internal.media.webrtc.transport.Transport
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.utils.JsonUtils.toJsonObject
import com.shepeliev.webrtckmp.MediaStreamTrackKind
import com.shepeliev.webrtckmp.SessionDescription
import com.shepeliev.webrtckmp.SessionDescriptionType
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import media.CreateTransportRequest
import media.Target
import media.edge.ConsumePeerRequest
import media.edge.ProducerCreateRequest

/**
 * Serves exactly one transport; `consuming` fixes its direction. True means the receive side
 * (subscriber target, consumers, `_recvTransport`); false means the send side (publisher target,
 * producers, `_sendTransport`).
 */
internal class TransportEventHandler(
    private val client: RtkSfuClient,
    private val transport: Transport,
    private val consuming: Boolean,
) {
    /**
     * Handles one event per call and suspends while socket requests are in flight.
     */
    suspend fun handle(mediaData: SfuEmitData) {
        when (val event = mediaData.event) {
            is SfuMediaEvents.Renegotiate -> {
                try {
                    // The answer from the client's negotiation goes back to the same transport
                    // that raised the offer, through its external observer.
                    val answer = client.negotiate(transport, event.sdp)
                    transport.externalObserver.emit(
                        SfuEmitData(SfuMediaEvents.RenegotiateAnswer(answer))
                    )
                } catch (e: Exception) {
                    RtkLogger.error("${client.logTag}: negotiation error", e)
                }
            }
            is SfuMediaEvents.Connect -> {
                // The SDP type enum name is lowercased to a plain string, so `Offer` is sent as
                // "offer".
                val target = if (consuming) Target.SUBSCRIBER else Target.PUBLISHER
                val createTransportReq = CreateTransportRequest(
                    consuming = consuming,
                    description = media.SessionDescription(target, event.sdp.type.toString().lowercase(), event.sdp.sdp),
                )

                try {
                    val responseDecoded = client.socketHandler.createTransport(createTransportReq)

                    // The server-side transport id is stored here; consume requests later read it
                    // from `_recvTransport`. A null response throws here and is caught below, so
                    // no ConnectAnswer is emitted.
                    transport.serverId = responseDecoded!!.transport_id
                    val description = responseDecoded.description!!
                    // The server's type string must map to a known type; a null mapping throws,
                    // and the error is logged by the catch below.
                    val answer =
                        SessionDescription(
                            type = client.stringToSessionDescriptionType(description.type)!!,
                            sdp = description.sdp,
                        )
                    transport.externalObserver.emit(SfuEmitData(SfuMediaEvents.ConnectAnswer(answer)))
                } catch (e: Exception) {
                    RtkLogger.error("${client.logTag}: ${transport.direction} connection error", e)
                }
            }
            is SfuMediaEvents.ConnectionStateChanged -> {
                // Every state change is recorded on the client before filtering. Only Failed and
                // Disconnected are logged, and only while the transport is not closed, so a
                // transport closed on purpose produces no warning.
                client.updateTransportState(transport.direction, event.state)
                when (event.state) {
                    SfuConnectionState.Failed, SfuConnectionState.Disconnected -> {
                        if (!transport.closed) {
                            RtkLogger.warn("${client.logTag}: ${transport.direction} transport ${mediaData.event}")
                        }
                    }
                    else -> {
                        // do nothing
                    }
                }
            }
            is SfuMediaEvents.IceCandidate -> {
                // ICE candidates need no handling here
            }
            is SfuMediaEvents.DataChannelMessage -> {
                // The event map is untyped. Its "channel" and "parsedMessage" entries must hold a
                // DataChannel and a DCMessage, and these casts happen before the try below.
                @Suppress("UNCHECKED_CAST")
                val data = event.map as Map<String, Any?>
                val channel = data["channel"] as DataChannel
                val parsedMessage = data["parsedMessage"] as DCMessage
                try {
                    when (parsedMessage.type) {
                        "negotiation", "offer" -> {
                            // The payload may carry literal backslash-r-backslash-n sequences;
                            // each one becomes a single newline, so the text "v=0\r\no=" becomes
                            // "v=0", a newline, then "o=".
                            val incomingOffer = SessionDescription(
                                SessionDescriptionType.Offer,
                                parsedMessage.payload["sdp"]!!.jsonPrimitive.content.replace("\\r\\n", "\n")
                            )
                            // The request id is read once so that both the answer and the error
                            // reply address the same request.
                            val requestId = DataChannel.getRequestId(parsedMessage)
                            try {
                                // The local answer is sent back with its type lowercased, for
                                // example "answer", alongside its SDP text.
                                val ans = transport.setRemoteOffer(incomingOffer)
                                channel.respond(requestId, DCMessage("answer", mapOf("type" to JsonPrimitive(ans.type.toString().lowercase()), "sdp" to JsonPrimitive(ans.sdp))))
                            } catch (e: Exception) {
                                RtkLogger.warn("${client.logTag}: datachannel:events error: $e")
                                channel.sendError(requestId, e)
                            }
                        }
                        "publisher" -> {
                            val error = parsedMessage.payload["error"]?.jsonPrimitive?.content
                            // Only the exact error string "general-failure" asks the client to
                            // reconnect this transport. Any other value, or a missing key, is
                            // ignored.
                            if (error == "general-failure") {
                                client.observer.emit(SfuEmitData(SfuMediaEvents.ReconnectTransport(transport)))
                            }
                        }
                        "hub-disconnect" -> {
                            // The value counts as true only when its content is exactly "true"; a
                            // missing key gives false, and the notice is then only logged.
                            val fullReconnect = parsedMessage.payload["full-reconnect"]?.jsonPrimitive?.content == "true"
                            RtkLogger.info("${client.logTag}: media hub disconnected, full reconnect: $fullReconnect")
                            if (fullReconnect) {
                                client.observer.emit(SfuEmitData(SfuMediaEvents.Rejoin()))
                            }
                        }
                        "consumer_toggle" -> {
                            val mute = parsedMessage.payload["mute"]?.jsonPrimitive?.content == "true"
                            // A missing trackId becomes an empty ConsumerId rather than failing.
                            val trackId = ConsumerId(parsedMessage.payload["trackId"]?.jsonPrimitive?.content ?: "")
                            RtkLogger.info("${client.logTag}: consumer_toggle: Id = $trackId, muted = $mute")

                            // The lookup runs while holding the consumers lock, and it can yield
                            // null.
                            val consumer = client._consumers.withLock { RtkSfuClientHandleTransportConsumerClosure1x1(trackId.value)(this) }
                            if (consumer == null) {
                                RtkLogger.info("${client.logTag}: consumer_toggle: Id = $trackId not found")
                                // This return leaves `handle` entirely.
                                return
                            }
                            // A toggle is issued only when the current state differs from the
                            // request. For example, paused=false with mute=true toggles, while
                            // paused=true with mute=true does nothing.
                            if (consumer.paused != mute) {
                                RtkLogger.info("${client.logTag}: consumer_toggle: state is not same")
                                client.toggleConsumer(consumer, mute)
                            }
                        }
                        else -> {
                            RtkLogger.warn("${client.logTag}: Unknown datachannel event received from hive node: ${parsedMessage.type}")
                        }
                    }
                } catch (e: Exception) {
                    RtkLogger.warn("${client.logTag}: Unable to handle the incoming datachannel message on ${channel.label}: $e")
                }
            }
            is SfuMediaEvents.Close -> {
                // The receive side clears its consumers under their lock and drops
                // `_recvTransport`. The send side closes each producer with a reason, empties the
                // map under the same lock, and drops `_sendTransport`.
                if (consuming) {
                    client._consumers.withLock { DestroyConsumersCloser()(this) }
                    client._recvTransport = null
                } else {
                    client._producers.withLock {
                        values.forEach { it.close("transport closed") }
                        clear()
                    }
                    client._sendTransport = null
                    RtkLogger.info("${client.logTag}: ${transport.direction} with id = ${transport.id} closed")
                }
            }
            is SfuMediaEvents.Produce -> {
                // Producing only applies to the send transport; a receive-side handler ignores the
                // event.
                if (consuming) return
                @Suppress("UNCHECKED_CAST")
                val data = event.map as Map<String, Any?>
                val offer = data["offer"] as SessionDescription
                val kind = data["kind"] as MediaStreamTrackKind
                val paused = data["paused"] as Boolean
                @Suppress("UNCHECKED_CAST")
                val appData = data["appData"] as Map<String, Any>?
                @Suppress("UNCHECKED_CAST")
                val codecOptions = (data["codecOptions"] as List<CodecOptions>?) ?: emptyList()
                // The safe cast turns a missing or non-string value into null.
                val producingTransportId = data["producingTransportId"] as? String
                val parsedSdp = SdpSession(offer.sdp)
                val mType = if (kind == MediaStreamTrackKind.Video) "video" else "audio"
                // The last m-section whose type matches the track kind supplies the msid. With two
                // video sections, the second one's msid is used, and `last` throws if no section
                // matches.
                val trackId = parsedSdp.media.last {
                    it.mline?.type == mType
                }.msid
                // screenShare defaults to false unless appData holds a Boolean under that key. The
                // codec string joins the kind's enum name with the first codec option's name, so
                // Video with a codec named X gives "Video/X".
                val produceReq = ProducerCreateRequest(
                    kind.toString().lowercase(),
                    paused,
                    appData?.get("screenShare") as? Boolean ?: false,
                    media.SessionDescription(Target.PUBLISHER, offer.type.toString().lowercase(), offer.sdp),
                    trackId!!,
                    (appData ?: emptyMap()).toJsonObject().toString(),
                    "$kind/${codecOptions[0].name}",
                    producingTransportId,
                )

                try {
                    val responseData = client.socketHandler.produce(produceReq)
                    // A null response ends handling without emitting ProduceAnswer, so the
                    // transport receives no answer for this produce.
                    if (responseData == null) {
                        RtkLogger.error("${client.logTag}: Produce: No response data")
                        return
                    }
                    val description = responseData.description!!
                    val answer =
                        SessionDescription(
                            type = client.stringToSessionDescriptionType(description.type)!!,
                            sdp = description.sdp,
                        )
                    // The answer and the server-assigned producer id travel together in one map.
                    transport.externalObserver.emit(SfuEmitData(SfuMediaEvents.ProduceAnswer(mapOf(
                        "answer" to answer,
                        "producerId" to responseData.producer_id,
                    ))))
                } catch (e: Exception) {
                    RtkLogger.error("${client.logTag}: Create Producer Error", e)
                }
            }
            is SfuMediaEvents.ConsumePeer -> {
                // Each producer yields one request, and it is also indexed by id so response
                // entries can be joined back to its metadata. A duplicate id sends both requests,
                // but only the later entry survives in the index.
                val producers = event.producers
                val producersConsumeRequest = mutableListOf<ConsumePeerRequest>()
                val producersMap = mutableMapOf<ProducerId, ProducerState>()
                for (p in producers) {
                    val producerId = p.producerId
                    producersMap[producerId] = p
                    p.let {
                        producersConsumeRequest.add(
                            ConsumePeerRequest(
                                producing_peer_id = it.producingPeerId,
                                producer_id = it.producerId.value,
                                producing_transport_id = it.producingTransportId,
                            )
                        )
                    }
                }
                try {
                    // The receive transport's server id comes from the Connect branch; it is the
                    // empty string when there is no receive transport or its id is still null.
                    val consumeRes = client.socketHandler.consume(
                        producersConsumeRequest,
                        client._recvTransport?.serverId ?: ""
                    )

                    if (consumeRes == null) {
                        RtkLogger.error("${client.logTag}: Consume Peer Response is null")
                        return
                    }

                    // A missing map is treated as empty, and the answer is then still emitted with
                    // no consumer entries.
                    val consumerStateMap = consumeRes.consumer_ids_map?.map ?: emptyMap()
                    val producerToConsumersMap = mutableMapOf<ProducerId, ConsumerStateObject>()
                    for ((prdId, state) in consumerStateMap) {
                        val producerId = ProducerId(prdId)
                        // A response entry whose producer id was not requested throws here; the
                        // catch then drops the whole consume answer.
                        val producer = producersMap[producerId]!!
                        val prdTrack = state.producer_track!!
                        // Track and stream ids come from the server, while the pause, screen-share
                        // and peer data come from the request-side producer. Any kind other than
                        // "video" becomes Audio.
                        producerToConsumersMap[producerId] = ConsumerStateObject(
                            ConsumerId(state.consumer_id),
                            prdTrack.track_id,
                            prdTrack.stream_id,
                            producer.screenShare,
                            producer.paused,
                            if (producer.kind == "video") MediaStreamTrackKind.Video else MediaStreamTrackKind.Audio,
                            producer.producingTransportId,
                            producer.producingPeerId,
                            producer.mimeType,
                        )
                    }
                    val description = consumeRes.description!!
                    val consumeAns =
                        SessionDescription(
                            type = client.stringToSessionDescriptionType(description.type)!!,
                            sdp = consumeRes.description!!.sdp,
                        )
                    // The SDP answer and the producer-to-consumer map are emitted together, so the
                    // transport gets both in one event.
                    transport.externalObserver.emit(SfuEmitData(SfuMediaEvents.ConsumePeerAnswer(consumeAns, producerToConsumersMap)))
                } catch (e: Exception) {
                    RtkLogger.error("${client.logTag}: Consume Peer Error: $e")
                }
            }
            is SfuMediaEvents.NewProducer -> {
                // New producers and consumers are only logged at debug level here.
                val p = event.producer
                RtkLogger.debug("${client.logTag}: Created new ${p.kind} producer: ${p.id}")
            }
            is SfuMediaEvents.NewConsumer -> {
                val c = event.consumer
                RtkLogger.debug("${client.logTag}: Created new ${c.kind} consumer: ${c.id}")
            }
            else -> {
                // Every other event type is logged at debug level and otherwise ignored.
                RtkLogger.debug("${client.logTag}: Ignored event: ${mediaData.event}")
            }
        }
    }
}
