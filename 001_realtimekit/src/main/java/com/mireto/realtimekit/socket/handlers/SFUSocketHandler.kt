/*
 * Sends media signalling messages over the socket service. Each method either maps a
 * MediaSocketEvent to a wire id through the id provider or uses a fixed RoomSocketEvent id, then
 * encodes its request message into bytes. It then either awaits a reply with request and decodes
 * it, or fires it with send and expects nothing back. Media calls catch every exception and log
 * it, and those with a response type return null on failure. The two kick calls have no catch, so
 * their errors reach the caller.
 */
package com.mireto.realtimekit.socket.handlers

import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.socket.socketservice.MediaSocketEvent
import com.mireto.realtimekit.socket.socketservice.MediaSocketEventIdProvider
import com.mireto.realtimekit.socket.socketservice.RoomSocketEvent
import com.mireto.realtimekit.socket.socketservice.SocketService
import media.AudioActivityRequest
import media.CreateTransportRequest
import media.CreateTransportResponse
import media.RenegotiateRequest
import media.edge.ConsumePeerRequest
import media.edge.ConsumePeerResponse
import media.edge.ConsumePeersRequest
import media.edge.ConsumerCloseRequest
import media.edge.ConsumerToggleRequest
import media.edge.KickAllPeersRequest
import media.edge.KickPeerRequest
import media.edge.PeerLeaveRequest
import media.edge.PeerLeaveResponse
import media.edge.ProducerCloseRequest
import media.edge.ProducerClosingResponse
import media.edge.ProducerCreateRequest
import media.edge.ProducerCreateResponse
import media.edge.ProducerToggleRequest

/**
 * Holds no state besides its two collaborators, so calls are independent of one another and need
 * no set order.
 */
internal class SFUSocketHandler(
    private val socketService: SocketService,
    private val mediaSocketEventIdProvider: MediaSocketEventIdProvider,
) : ISfuSocketHandler {

    companion object {
        /**
         * Prefix put on every log line written here, so these entries can be filtered together.
         */
        const val TAG = "SfuSocketHandler"
    }

    /**
     * Uses request rather than send, yet drops the reply, so the call suspends until the exchange
     * completes but returns nothing to the caller.
     */
    override suspend fun renegotiateSessionDescription(renegotiateRequest: RenegotiateRequest) {
        try {
            val id = mediaSocketEventIdProvider.getId(MediaSocketEvent.RENEGOTIATE_SESSION_DESCRIPTION)
            socketService.request(id, RenegotiateRequest.ADAPTER.encode(renegotiateRequest))
        } catch (e: Exception) {
            RtkLogger.error("$TAG: Error on renegotiate session description", e)
        }
    }

    override suspend fun createTransport(createTransportRequest: CreateTransportRequest): CreateTransportResponse? {
        return try {
            val id = mediaSocketEventIdProvider.getId(MediaSocketEvent.CREATE_WEBRTC_TRANSPORT)
            val response =
                socketService.request(id, CreateTransportRequest.ADAPTER.encode(createTransportRequest))
            // A null reply makes the non-null assertion throw, and the catch below turns that into
            // a logged error and a null result, the same as a decode or transport failure.
            CreateTransportResponse.ADAPTER.decode(response!!)
        } catch (e: Exception) {
            RtkLogger.error("$TAG: Error on create transport", e)
            null
        }
    }

    /**
     * Same round trip as createTransport: callers must treat null as "not produced", since no
     * exception escapes.
     */
    override suspend fun produce(producerCreateRequest: ProducerCreateRequest): ProducerCreateResponse? {
        return try {
            val id = mediaSocketEventIdProvider.getId(MediaSocketEvent.PRODUCE)
            val response =
                socketService.request(id, ProducerCreateRequest.ADAPTER.encode(producerCreateRequest))
            ProducerCreateResponse.ADAPTER.decode(response!!)
        } catch (e: Exception) {
            RtkLogger.error("$TAG: Error on produce", e)
            null
        }
    }

    /**
     * Returns the decoded closing response, or null on any failure, including a missing reply.
     */
    override suspend fun closeProducer(producerCloseRequest: ProducerCloseRequest): ProducerClosingResponse? {
        return try {
            val id = mediaSocketEventIdProvider.getId(MediaSocketEvent.CLOSE_PRODUCER)
            val response =
                socketService.request(id, ProducerCloseRequest.ADAPTER.encode(producerCloseRequest))
            ProducerClosingResponse.ADAPTER.decode(response!!)
        } catch (e: Exception) {
            RtkLogger.error("$TAG: Error on close producer", e)
            null
        }
    }

    override suspend fun toggleProducer(producerToggleRequest: ProducerToggleRequest) {
        try {
            val id = mediaSocketEventIdProvider.getId(MediaSocketEvent.TOGGLE_PRODUCER)
            // Fire-and-forget: send gives no reply to decode, so the caller cannot tell whether
            // the toggle was applied. Only local encode or send errors are logged.
            socketService.send(id, ProducerToggleRequest.ADAPTER.encode((producerToggleRequest)))
        } catch (e: Exception) {
            RtkLogger.error("$TAG: Error on toggle producer", e)
        }
    }

    /**
     * A null result covers both a failed send and an absent reply, so callers cannot tell these
     * apart.
     */
    override suspend fun leaveRoom(peerLeaveRequest: PeerLeaveRequest): PeerLeaveResponse? {
        return try {
            val id = mediaSocketEventIdProvider.getId(MediaSocketEvent.LEAVE_ROOM)
            val response =
                socketService.request(id, PeerLeaveRequest.ADAPTER.encode(peerLeaveRequest))
            PeerLeaveResponse.ADAPTER.decode(response!!)
        } catch (e: Exception) {
            RtkLogger.error("$TAG: Error on leave room", e)
            null
        }
    }

    override suspend fun consume(
        consumePeerRequests: List<ConsumePeerRequest>,
        consumingTransportId: String
    ): ConsumePeerResponse? {
        // Wraps all per-peer requests with the single transport id into one message, so any number
        // of peers is consumed in one round trip. An empty list is still sent.
        val request = ConsumePeersRequest(consumePeerRequests, consumingTransportId)
        return try {
            val id = mediaSocketEventIdProvider.getId(MediaSocketEvent.CONSUME)
            val response =
                socketService.request(id, ConsumePeersRequest.ADAPTER.encode(request))
            ConsumePeerResponse.ADAPTER.decode(response!!)
        } catch (e: Exception) {
            RtkLogger.error("$TAG: Error on consume", e)
            null
        }
    }

    /**
     * One-way like toggleProducer. Errors are only logged.
     */
    override suspend fun toggleConsumer(consumerToggleRequest: ConsumerToggleRequest) {
        try {
            val id = mediaSocketEventIdProvider.getId(MediaSocketEvent.TOGGLE_CONSUMER)
            socketService.send(
                id,
                ConsumerToggleRequest.ADAPTER.encode(consumerToggleRequest)
            )
        } catch (e: Exception) {
            RtkLogger.error("$TAG: Error on toggle consumer", e)
        }
    }

    /**
     * One-way close. The method returns once the send step finishes, with no confirmation from the
     * other side.
     */
    override suspend fun closeConsumer(consumerCloseRequest: ConsumerCloseRequest) {
        try {
            val id = mediaSocketEventIdProvider.getId(MediaSocketEvent.CLOSE_CONSUMER)
            socketService.send(id, ConsumerCloseRequest.ADAPTER.encode(consumerCloseRequest))
        } catch (e: Exception) {
            RtkLogger.error("$TAG: Error on close consumer", e)
        }
    }

    /**
     * Unlike the media calls, this takes its id straight from RoomSocketEvent, not from the
     * provider. It ignores the reply and has no catch, so a socket failure propagates to the
     * caller.
     */
    override suspend fun kickPeer(peerId: String) {
        RtkLogger.info("$TAG::kickPeer $peerId")
        socketService.request(
            RoomSocketEvent.KICK.id,
            KickPeerRequest(peerId).encode()
        )
    }

    override suspend fun kickAll() {
        RtkLogger.info("$TAG::kickAll")
        // The request is always built with the flag set to true. No caller value reaches it.
        val request = KickAllPeersRequest(true)
        socketService.request(
            RoomSocketEvent.KICK_ALL.id,
            request.encode()
        )
    }

    /**
     * Fire-and-forget like the toggles. An encode or send error is logged and never reaches the
     * caller.
     */
    override suspend fun sendAudioActivity(req: AudioActivityRequest) {
        try {
            val id = mediaSocketEventIdProvider.getId(MediaSocketEvent.AUDIO_ACTIVITY)
            socketService.send(id, AudioActivityRequest.ADAPTER.encode(req))
        } catch (e: Exception) {
            RtkLogger.error("$TAG: Error on sending audio activity", e)
        }
    }
}
