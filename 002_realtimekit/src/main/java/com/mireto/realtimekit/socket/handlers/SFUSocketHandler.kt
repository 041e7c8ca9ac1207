/*
 * Sends media and room control messages over one shared SocketService, each one encoded to bytes
 * and tagged with an event id. Media event ids come from MediaSocketEventIdProvider at call time,
 * while the two kick calls use fixed RoomSocketEvent ids. Calls that need an answer use request
 * and decode the returned bytes into the matching response type; one-way calls use send and read
 * no reply. Most methods catch any Exception, log it under TAG and return null or nothing, so
 * callers see a failure only as a null result; the kick methods let exceptions reach the caller.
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
 * Keeps no state beyond the two injected collaborators, so any sequencing between calls, such as
 * creating a transport before producing on it, is left to the caller.
 */
class SFUSocketHandler(
    private val socketService: SocketService,
    private val mediaSocketEventIdProvider: MediaSocketEventIdProvider,
) : ISfuSocketHandler {

    /**
     * Uses request, but the reply is thrown away; any error is logged and swallowed, so the caller
     * cannot tell success from failure.
     */
    override suspend fun renegotiateSessionDescription(renegotiateRequest: RenegotiateRequest) {
        try {
            socketService.request(
                mediaSocketEventIdProvider.getId(MediaSocketEvent.RENEGOTIATE_SESSION_DESCRIPTION),
                RenegotiateRequest.ADAPTER.encode(renegotiateRequest)
            )
        } catch (e: Exception) {
            RtkLogger.error("$TAG: Error on renegotiate session description", e)
        }
    }

    override suspend fun createTransport(createTransportRequest: CreateTransportRequest): CreateTransportResponse? {
        return try {
            val response = socketService.request(
                mediaSocketEventIdProvider.getId(MediaSocketEvent.CREATE_WEBRTC_TRANSPORT),
                CreateTransportRequest.ADAPTER.encode(createTransportRequest)
            )

            // A null reply makes the !! throw NullPointerException, which the catch turns into a
            // logged null result, exactly like a decode or socket failure.
            CreateTransportResponse.ADAPTER.decode(response!!)
        } catch (e: Exception) {
            RtkLogger.error("$TAG: Error on create transport", e)
            null
        }
    }

    /**
     * Follows the same request, decode, log-and-return-null pattern as createTransport.
     */
    override suspend fun produce(producerCreateRequest: ProducerCreateRequest): ProducerCreateResponse? {
        return try {
            val response = socketService.request(
                mediaSocketEventIdProvider.getId(MediaSocketEvent.PRODUCE),
                ProducerCreateRequest.ADAPTER.encode(producerCreateRequest)
            )

            ProducerCreateResponse.ADAPTER.decode(response!!)
        } catch (e: Exception) {
            RtkLogger.error("$TAG: Error on produce", e)
            null
        }
    }

    override suspend fun closeProducer(producerCloseRequest: ProducerCloseRequest): ProducerClosingResponse? {
        return try {
            val response = socketService.request(
                mediaSocketEventIdProvider.getId(MediaSocketEvent.CLOSE_PRODUCER),
                ProducerCloseRequest.ADAPTER.encode(producerCloseRequest)
            )

            // The reply is decoded as ProducerClosingResponse, a different type from the
            // ProducerCloseRequest that was sent.
            ProducerClosingResponse.ADAPTER.decode(response!!)

        } catch (e: Exception) {
            RtkLogger.error("$TAG: Error on close producer", e)
            null
        }
    }

    /**
     * Uses send, not request, so no reply is read and a null return never occurs; only a thrown
     * exception is logged.
     */
    override suspend fun toggleProducer(producerToggleRequest: ProducerToggleRequest) {
        try {
            socketService.send(
                mediaSocketEventIdProvider.getId(MediaSocketEvent.TOGGLE_PRODUCER),
                ProducerToggleRequest.ADAPTER.encode(producerToggleRequest)
            )
        } catch (e: Exception) {
            RtkLogger.error("$TAG: Error on toggle producer", e)
        }
    }

    /**
     * A null return covers both a failed request and a missing reply, so the caller cannot
     * distinguish them.
     */
    override suspend fun leaveRoom(peerLeaveRequest: PeerLeaveRequest): PeerLeaveResponse? {
        return try {
            val response = socketService.request(
                mediaSocketEventIdProvider.getId(MediaSocketEvent.LEAVE_ROOM),
                PeerLeaveRequest.ADAPTER.encode(peerLeaveRequest)
            )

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
        // Bundles every per-peer request with the transport id into one ConsumePeersRequest, so
        // all peers go out in a single message; an empty list is still sent as is.
        val consumePeersRequest = ConsumePeersRequest(
            consumePeerRequests,
            consumingTransportId
        )

        return try {
            val response = socketService.request(
                mediaSocketEventIdProvider.getId(MediaSocketEvent.CONSUME),
                ConsumePeersRequest.ADAPTER.encode(consumePeersRequest)
            )

            // The reply is decoded as the single-peer ConsumePeerResponse, although the outgoing
            // message is the plural ConsumePeersRequest.
            ConsumePeerResponse.ADAPTER.decode(response!!)
        } catch (e: Exception) {
            RtkLogger.error("$TAG: Error on consume", e)
            null
        }
    }

    override suspend fun toggleConsumer(consumerToggleRequest: ConsumerToggleRequest) {
        try {
            socketService.send(
                mediaSocketEventIdProvider.getId(MediaSocketEvent.TOGGLE_CONSUMER),
                ConsumerToggleRequest.ADAPTER.encode(consumerToggleRequest)
            )
        } catch (e: Exception) {
            RtkLogger.error("$TAG: Error on toggle consumer", e)
        }
    }

    /**
     * Like toggleConsumer, this is one-way and reports errors only through the log.
     */
    override suspend fun closeConsumer(consumerCloseRequest: ConsumerCloseRequest) {
        try {
            socketService.send(
                mediaSocketEventIdProvider.getId(MediaSocketEvent.CLOSE_CONSUMER),
                ConsumerCloseRequest.ADAPTER.encode(consumerCloseRequest)
            )
        } catch (e: Exception) {
            RtkLogger.error("$TAG: Error on close consumer", e)
        }
    }

    /**
     * There is no try/catch here, so an encoding or socket error propagates to the caller, and the
     * reply of request is ignored.
     */
    override suspend fun kickPeer(peerId: String) {
        RtkLogger.info("$TAG::kickPeer $peerId")
        // Encodes through the message's own encode() rather than through its ADAPTER, as the media
        // calls do.
        val message = KickPeerRequest(
            peerId
        ).encode()
        // Uses the fixed room event id directly instead of asking the id provider.
        socketService.request(RoomSocketEvent.KICK.id, message)
    }

    override suspend fun kickAll() {
        RtkLogger.info("$TAG::kickAll")
        // KickAllPeersRequest is built with no arguments, so no peer id or other field is filled
        // in by this call.
        val message = KickAllPeersRequest().encode()
        socketService.request(RoomSocketEvent.KICK_ALL.id, message)
    }

    /**
     * Audio activity is sent one-way; errors are logged and never reach the caller.
     */
    override suspend fun sendAudioActivity(req: AudioActivityRequest) {
        try {
            socketService.send(
                mediaSocketEventIdProvider.getId(MediaSocketEvent.AUDIO_ACTIVITY),
                AudioActivityRequest.ADAPTER.encode(req)
            )
        } catch (e: Exception) {
            RtkLogger.error("$TAG: Error on sending audio activity", e)
        }
    }

    companion object {
        /**
         * Used as the prefix of every log line this handler writes.
         */
        const val TAG = "SfuSocketHandler"
    }
}
