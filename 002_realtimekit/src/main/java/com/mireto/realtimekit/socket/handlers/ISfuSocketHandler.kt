/*
 * Declares the suspending calls a client makes to the SFU: creating transports, renegotiating,
 * producing and consuming media, toggling and closing producers and consumers, leaving, kicking
 * peers and reporting audio activity. Five methods return a nullable response; the other seven
 * return nothing.
 */
package com.mireto.realtimekit.socket.handlers

import media.AudioActivityRequest
import media.CreateTransportRequest
import media.CreateTransportResponse
import media.RenegotiateRequest
import media.edge.ConsumePeerRequest
import media.edge.ConsumePeerResponse
import media.edge.ConsumerCloseRequest
import media.edge.ConsumerToggleRequest
import media.edge.PeerLeaveRequest
import media.edge.PeerLeaveResponse
import media.edge.ProducerCloseRequest
import media.edge.ProducerClosingResponse
import media.edge.ProducerCreateRequest
import media.edge.ProducerCreateResponse
import media.edge.ProducerToggleRequest

/**
 * Every member is a suspend function, so callers must invoke these from a coroutine.
 */
interface ISfuSocketHandler {
    /**
     * No value is returned, so a caller gets nothing back from this call to act on.
     */
    suspend fun renegotiateSessionDescription(renegotiateRequest: RenegotiateRequest)
    /**
     * A null return means no transport response is available, so callers must check it before
     * reading transport details.
     */
    suspend fun createTransport(createTransportRequest: CreateTransportRequest): CreateTransportResponse?
    suspend fun produce(producerCreateRequest: ProducerCreateRequest): ProducerCreateResponse?
    suspend fun closeProducer(producerCloseRequest: ProducerCloseRequest): ProducerClosingResponse?
    suspend fun toggleProducer(producerToggleRequest: ProducerToggleRequest)
    /**
     * Takes a full request object, unlike kickPeer and kickAll, and returns a nullable response.
     */
    suspend fun leaveRoom(peerLeaveRequest: PeerLeaveRequest): PeerLeaveResponse?
    suspend fun consume(consumePeerRequests: List<ConsumePeerRequest>, consumingTransportId: String): ConsumePeerResponse?
    suspend fun toggleConsumer(consumerToggleRequest: ConsumerToggleRequest)
    /**
     * Unlike closeProducer, this returns nothing, so the result cannot confirm that the consumer
     * was closed.
     */
    suspend fun closeConsumer(consumerCloseRequest: ConsumerCloseRequest)
    /**
     * Targets a single peer by its id string alone.
     */
    suspend fun kickPeer(peerId: String)
    /**
     * Takes no arguments.
     */
    suspend fun kickAll()
    /**
     * Returns nothing, so audio activity reports get no response through this call.
     */
    suspend fun sendAudioActivity(req: AudioActivityRequest)
}
