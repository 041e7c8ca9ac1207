/*
 * Manages this side's consumers of remote peers' producers, and passes kick and broadcast requests
 * on to socket handlers. activatePeers takes each peer's producers and splits them by whether a
 * consumer already exists for them. Producers without a consumer go to handleNewConsumer in one
 * batch. Existing consumers that are paused while their producer is not are then passed to
 * toggleConsumer. deactivatePeer and closeConsumers close matching consumers and remove the peers
 * from activatedProducingPeerIds. Every lookup reads getSfuUtils().consumers again at that step.
 */
package com.mireto.realtimekit.media

import com.mireto.realtimekit.internal.media.webrtc.consumer.Consumer
import com.mireto.realtimekit.internal.media.webrtc.consumer.ConsumerId
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerState
import com.mireto.realtimekit.controllers.BaseController
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.socket.handlers.MediaNodeSocketHandler
import kotlinx.serialization.json.JsonObject

class MediaRoomController(
    private val socketHandler: MediaNodeSocketHandler
) : BaseController(), IRoomNodeController, InternalEvents {
    /**
     * Ids are only removed in this class; removing an id that is not present changes nothing.
     */
    private var activatedProducingPeerIds = mutableSetOf<String>()
    private val logTag = "MediaRoomController"

    override suspend fun closeConsumers(peers: List<String>) {
        // Matches consumers by peerId; an empty peers list matches none, yet closeConsumers is
        // still called with an empty list.
        val consumersId = getSfuUtils().consumers.filter { (_, consumer) ->
            peers.contains(consumer.peerId)
        }.map { (_, consumer) ->
            ConsumerId(consumer.id)
        }
        peers.forEach { peerId ->
            activatedProducingPeerIds.remove(peerId)
        }
        getSfuUtils().closeConsumers(consumersId)
    }

    override suspend fun kickPeer(peerId: String){
        getSfuUtils().getSfuSocketHandler().kickPeer(peerId)
    }

    override suspend fun kickAll() {
        getSfuUtils().getSfuSocketHandler().kickAll()
    }

    suspend fun broadcastMessage(type: String, payload: JsonObject) {
        socketHandler.broadcastMessage(type, payload)
    }

    suspend fun broadcastMessageToPeers(type: String, peerIds: List<String>, payload: JsonObject) {
        socketHandler.broadcastMessageToPeers(type, peerIds, payload)
    }

    override suspend fun activatePeers(peerIds: List<String>) {
        RtkLogger.info("$logTag: activatePeers ${peerIds.size} peers")
        // Returning early skips every lookup, so neither handleNewConsumer nor toggleConsumer runs
        // for an empty list.
        if (peerIds.isEmpty()) {
            return
        }
        val allProducersToCreate = ArrayList<ProducerState>()
        val allConsumersToResume = ArrayList<Consumer>()

        peerIds.forEach { peerId ->
            val producers = getAllProducersForPeer(peerId)
            if (producers.isNotEmpty()) {
                // Split into existing consumer and new producers to create
                val (existingConsumer, newProducersToCreate) = producers.partition { producer ->
                    getSfuUtils().consumers.values.any { consumer ->
                        consumer.producerId == producer.producerId
                    }
                }

                // Resume existing consumers
                existingConsumer.forEach { producer ->
                    val consumer =
                        getSfuUtils().consumers.values.find { it.producerId == producer.producerId }
                    // Only a paused consumer whose producer is not paused is collected; if both
                    // are paused, or the consumer is already running, it is left untouched.
                    if (consumer != null && !producer.paused && consumer.paused) {
                        allConsumersToResume.add(consumer)
                    }
                }
                // Collect new producers to create
                allProducersToCreate.addAll(newProducersToCreate)
            }
        }
        // New producers from all peers go into a single call after the loop, rather than one call
        // per peer.
        if (allProducersToCreate.isNotEmpty()) {
            getSfuUtils().handleNewConsumer(allProducersToCreate)
        }
        // These toggles run after handleNewConsumer has been called for the new producers.
        allConsumersToResume.forEach { consumer ->
            getSfuUtils().toggleConsumer(consumer, false)
        }
    }

    override suspend fun deactivatePeer(peerId: String) {
        RtkLogger.info("$logTag: deactivatePeer $peerId")
        val producers = getAllProducersForPeer(peerId)

        val consumersToPause = producers.mapNotNull { producer ->
            if(producer.kind == "audio" || (producer.kind == "video" && producer.screenShare)){
                RtkLogger.info("$logTag: We don't want to pause audio or screenshare")
                return@mapNotNull null
            }
            val consumer = getSfuUtils().consumers.values.find {
                it.producerId == producer.producerId
            }?.id
            // A producer with no matching consumer is logged and dropped rather than failing the
            // whole call.
            return@mapNotNull consumer ?: run {
                RtkLogger.info("$logTag: Consumer not found in deactivate producers ${producer.producerId}")
                null
            }
        }.map {
            ConsumerId(it)
        }

        // When nothing was closed, for example for a peer with only audio, the peer stays in
        // activatedProducingPeerIds.
        if (consumersToPause.isNotEmpty()) {
            getSfuUtils().closeConsumers(consumersToPause)
            activatedProducingPeerIds.remove(peerId)
        }
    }

}
