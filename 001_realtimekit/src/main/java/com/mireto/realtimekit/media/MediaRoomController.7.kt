package com.mireto.realtimekit.media

import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.internal.media.webrtc.consumer.Consumer
import com.mireto.realtimekit.internal.media.webrtc.consumer.ConsumerId
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerState
import com.mireto.realtimekit.media.sfu.IRtkSfu
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.socket.handlers.MediaNodeSocketHandler
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal class MediaRoomController(
    private val socketHandler: MediaNodeSocketHandler,
) : IRoomNodeController, InternalEvents {

    var onConnect: Set<suspend () -> Unit> = emptySet()
    var onPreJoinRoom: Set<suspend () -> Unit> = emptySet()
    var onPostJoinRoom: Set<suspend () -> Unit> = emptySet()
    var onPreMasterConnect: Set<suspend () -> Unit> = emptySet()
    var onMasterConnect: Set<suspend () -> Unit> = emptySet()
    var onPostMasterConnect: Set<suspend () -> Unit> = emptySet()
    var onJoinRoom: Set<suspend () -> Unit> = emptySet()
    var onDisconnect: Set<suspend () -> Unit> = emptySet()
    private var activatedProducingPeerIds = mutableSetOf<String>()

    // AUDIO
    var onPreStartConsuming: suspend (IProducer) -> Unit =
        {}
    var onConsumeAudio: suspend (ByteArray) -> Unit =
        {}
    var onStartConsuming: suspend (IProducer) -> Unit =
        {}
    var onStopConsuming: suspend (IProducer) -> Unit =
        {}

    var onMediaConnectionUpdate: (ConnectionUpdate) -> Unit =
        {}

    var onSocketMessage: (JsonElement) -> Unit =
        {}

    // EVENTS
    var onPeerJoined: suspend (PeerJoinedInfo) -> Unit =
        {}

    var onPeerLeft: suspend (PeerLeftInfo) -> Unit =
        {}

    var onMediaEvent: suspend (type: String, mediaEvent: ClientMediaEvent) -> Unit =
        { _, _ -> }

    var sfuState: SfuState =
        SfuState.Disconnected
    var selfState: SelfState =
        SelfState.Disconnected
    private val logTag = this@MediaRoomController::class.java.simpleName

    override var _sfuUtils: IRtkSfu? = null

    override suspend fun connect(authToken: String) {
        configure(authToken)
    }

    override suspend fun disconnect() {
        _sfuUtils?.release()
        socketHandler.release()
        selfState =
            SelfState.Disconnected
        sfuState =
            SfuState.Disconnected
        // Clearing this makes every later getSfuUtils call throw until the next connect.
        _sfuUtils =
            null
    }

    override fun getSfuUtils(): IRtkSfu {
        // Throws NullPointerException before connect has set _sfuUtils or after disconnect has
        // cleared it.
        return _sfuUtils!!
    }

    override suspend fun closeConsumers(peers: List<String>) {
        // Consumer ids are collected before any are closed, while the consumers map still holds
        // them.
        val consumerIds = getSfuUtils().consumers.values.filter { peers.contains(it.peerId) }.map { it.id }
        peers.forEach { activatedProducingPeerIds.remove(it) }
        getSfuUtils().closeConsumers(consumerIds)
    }

    override suspend fun kickPeer(peerId: String) {
        getSfuUtils().sfuSocketHandler.kickPeer(peerId)
    }

    override suspend fun kickAll() {
        getSfuUtils().sfuSocketHandler.kickAll()
    }

    suspend fun broadcastMessage(type: String, payload: JsonObject) {
        socketHandler.broadcastMessage(type, payload = payload)
    }

    suspend fun broadcastMessageToPeers(
        type: String,
        peerIds: List<String>,
        payload: JsonObject,
    ) {
        socketHandler.broadcastMessageToPeers(type, peerIds, payload)
    }

    suspend fun broadcastMessageToMeetings(
        type: String,
        meetingIds: List<String>,
        payload: JsonObject,
    ) {
        socketHandler.broadcastMessageToMeetings(type, meetingIds, payload)
    }
    override suspend fun activatePeers(peerIds: List<String>) {
        RtkLogger.info("$logTag: activatePeers ${peerIds.count()} peers")
        // An empty list is logged with a count of 0 and then does nothing.
        if (peerIds.isEmpty()) return
        val allProducersToCreate = mutableListOf<ProducerState>()
        val allConsumersToResume = mutableListOf<Consumer>()

        for (peerId in peerIds) {
            val producers = getAllProducersForPeer(peerId)
            if (producers.isNotEmpty()) {
                // Producers that already have a consumer go to the first list and are reused.
                // Those without one go to the second list and get a new consumer.
                val (producersToResume, producersToCreate) = producers.partition { producer ->
                    getSfuUtils()
                        .consumers.values.any { producer.producerId == it.producerId }
                }

                // A consumer is toggled only when its producer is not paused and the consumer
                // itself is paused. A producer paused at the source keeps its consumer as it is.
                val consumersToResume = producersToResume
                    .filter { producer ->
                        !producer.paused
                    }
                    .mapNotNull { producer ->
                        getSfuUtils().consumers.values.firstOrNull { it.producerId == producer.producerId }
                    }
                    .filter { consumer ->
                        consumer.paused
                    }

                allConsumersToResume.addAll(consumersToResume)
                allProducersToCreate.addAll(producersToCreate)
            }
        }
        // New consumers for every peer are requested in one batch after the loop, not once per
        // peer.
        if (allProducersToCreate.isNotEmpty()) {
            getSfuUtils().handleNewConsumer(allProducersToCreate)
        }

        if (allConsumersToResume.isNotEmpty()) {
            allConsumersToResume.forEach {
                getSfuUtils().toggleConsumer(it, false)
            }
        }
    }

    override suspend fun deactivatePeer(peerId: String) {
        RtkLogger.info("$logTag: deactivatePeer $peerId")
        val producers =
            getAllProducersForPeer(peerId)
        val consumers =
            producers
                .mapNotNull {
                    // Audio and screen-share video are never closed here, so a deactivated peer
                    // stays audible and its shared screen keeps flowing. Only other consumers,
                    // such as camera video, are closed.
                    if (it.kind != "audio" && !(it.kind == "video" && it.screenShare)) {
                        getSfuUtils().consumers.values.firstOrNull { consumer -> consumer.producerId == it.producerId }?.id
                            ?: kotlin.run {
                                RtkLogger.info("$logTag: Consumer not found in deactivate producers ${it.producerId}")
                                null
                            }
                    } else {
                        RtkLogger.info("$logTag: We don't want to pause audio or screenshare")
                        null
                    }
                }
        if (consumers.isNotEmpty()) {
            getSfuUtils().closeConsumers(consumers)
            // The peer leaves this set only when at least one consumer was closed. A peer with
            // only audio or screen share keeps its entry.
            activatedProducingPeerIds.remove(peerId)
        }
    }
    
}
