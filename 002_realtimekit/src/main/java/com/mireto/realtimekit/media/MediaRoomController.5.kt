/*
 * Turns the room broadcasts of the media node socket into updates to participant, producer and
 * consumer state. handleSocketEvents builds one SocketServiceEventListener per broadcast type and
 * registers them all in a single subscribeToBroadcasts call. Most listeners decode the payload
 * with the message type's ADAPTER and drop the event while roomJoined is false. Peer-joined and
 * generic broadcast messages are not gated, and termination also passes once onceJoined is set.
 * Work runs either on coroutineScope (Dispatchers.Default) or blocks the socket thread through
 * runBlocking, and each listener logs and swallows its own exceptions.
 */
package com.mireto.realtimekit.media

import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerId
import com.mireto.realtimekit.controllers.BaseController
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.participants.PeerWithPriority
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketSelectedPeersModel
import com.mireto.realtimekit.socket.handlers.MediaNodeSocketHandler
import com.mireto.realtimekit.socket.socketservice.SocketServiceEventListener
import com.mireto.realtimekit.utils.JsonUtils
import com.shepeliev.webrtckmp.MediaStreamTrackKind

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

import media.ProducerKind
import media.edge.GlobalPeerPinningBroadcastResponse
import media.edge.MediaRoomTerminationBroadcastResponse
import media.edge.PeerLeaveBroadcastResponse
import media.edge.PeerProducerCloseBroadcastResponse
import media.edge.PeerProducerCreateBroadcastResponse
import media.edge.PeerProducerToggleBroadcastResponse
import media.edge.SelectedPeersDiffResponse
import media.edge.SelectedPeersResponse

import socket.room.BroadcastMessage

/**
 * Room-node controller whose broadcast handling reads shared state from BaseController, such as
 * peerId, rtkParticipants, sfuUtils and controllerContainer.
 */
internal class MediaRoomController(params: ControllerParams) : BaseController(params), IRoomNodeController,
    InternalEvents {

    /**
     * Built from the controller container's socket service; here it is used only to register the
     * broadcast listeners.
     */
    private val socketHandler = MediaNodeSocketHandler(params.controllerContainer.socketService)
    private val json: Json = Json
    internal val logTag = "MediaRoomController"
    /**
     * Gate read by most listeners below; while false, their broadcasts are ignored without
     * decoding.
     */
    internal var roomJoined = false
    /**
     * Launched work runs off the socket thread on Dispatchers.Default, so listeners that use it
     * return before that work finishes.
     */
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Default)
    /**
     * Read here only by the termination listener, so termination still reaches the controller
     * after roomJoined is cleared.
     */
    private var onceJoined = false

    // Subscribes the listeners that react to the room broadcasts of the media node socket
    private fun handleSocketEvents() {
        // Not gated by roomJoined; the raw payload is forwarded undecoded to onPeerJoinedBroadcast
        // on a background coroutine.
        val onPeerJoinedBroadcast = SocketServiceEventListener { _, _, payLoad ->
            coroutineScope.launch { this@MediaRoomController.onPeerJoinedBroadcast(payLoad) }
        }

        val onPeerProducerCreateBroadcast = SocketServiceEventListener { _, _, payLoad ->
            if (roomJoined.not()) return@SocketServiceEventListener
            try {
                val response =
                    PeerProducerCreateBroadcastResponse.ADAPTER.decode(payLoad!!)
                // The local peer's own producers are set up through its produce request, so their
                // broadcast echo is skipped.
                if (response.participant_id == peerId) return@SocketServiceEventListener //This is the response to the produce request

                val producerState = response.producer_state

                RtkLogger.info(
                    logTag + ": Producer created broadcast: " + response.participant_id + "Producer id: " + producerState?.producer_id
                )
                // This lookup only logs a missing peer; the producer is still built and added
                // either way.
                rtkParticipants.joined.find { it.id == response.participant_id }
                    ?: RtkLogger.info("Peer not found for producer ${producerState?.producer_id} ")
                // Maps the wire state onto the internal ProducerState: kind AUDIO gives "audio"
                // and every other kind gives "video", while a null transport id or mime type
                // becomes "". A null producer_state throws at the !! and ends in the catch below.
                val producer = com.mireto.realtimekit.internal.media.webrtc.producer.ProducerState(
                    ProducerId(producerState!!.producer_id),
                    response.participant_id,
                    producerState.producing_transport_id ?: "",
                    if (producerState.kind == ProducerKind.AUDIO) "audio" else "video",
                    producerState.pause,
                    producerState.screen_share,
                    response.producer_state?.mime_type ?: ""
                )
                RtkLogger.info(logTag + ": Producer meta " + producer.kind)
                // The producer is attached to its participant synchronously, before sfuUtils is
                // told on a coroutine, so that handling starts after the attachment.
                addProducerToParticipant(producer)
                coroutineScope.launch { sfuUtils.onPeerProducerCreateBroadcast(producer) }
            } catch (e: Exception) {
                RtkLogger.info("$logTag: Error in peer producer create broadcast $e")
            }
        }

        val onPeerProducerToggleBroadcast = SocketServiceEventListener { _, _, payLoad ->
            if (roomJoined.not()) return@SocketServiceEventListener
            try {
                val response =
                    PeerProducerToggleBroadcastResponse.ADAPTER.decode(payLoad!!)
                val producerInfo = response.producer_state
                val mediaStreamTrackKind =
                    if (producerInfo?.kind == ProducerKind.AUDIO) MediaStreamTrackKind.Audio else MediaStreamTrackKind.Video
                // A toggle of the local peer's own producer that pauses it only raises
                // onSelfAudioPausedByPeer or onSelfVideoPausedByPeer, and only if that track is
                // currently enabled locally. An unpause of an own producer falls through to the
                // normal handling below.
                if (response.participant_id == peerId) {
                    if (producerInfo!!.pause) {
                        if (mediaStreamTrackKind == MediaStreamTrackKind.Audio && controllerContainer.selfController.self._audioEnabled) coroutineScope.launch { onSelfAudioPausedByPeer() } else if (mediaStreamTrackKind == MediaStreamTrackKind.Video && controllerContainer.selfController.self._videoEnabled) coroutineScope.launch { onSelfVideoPausedByPeer() }
                        return@SocketServiceEventListener
                    }
                }
                RtkLogger.info(
                    logTag + ": Producer toggle broadcast: " + response.participant_id + " producer id: " + producerInfo?.producer_id
                )
                // Toggles for peers not in the joined list end here, so neither producers nor
                // consumers are resynced for them.
                val participant =
                    rtkParticipants.joined.find { it.id == response.participant_id }
                        ?: return@SocketServiceEventListener
                // Only audio toggles notify the participant controller of mute or unmute. Video
                // toggles update just the stored producer and its consumers.
                if (producerInfo!!.kind == ProducerKind.AUDIO) {
                    if (producerInfo.pause) {
                        controllerContainer.participantController.onPeerAudioMuted(
                            WebSocketPeerMuteModel(participant.id)
                        )
                    } else {
                        controllerContainer.participantController.onPeerAudioUnmuted(
                            WebSocketPeerMuteModel(participant.id)
                        )
                    }
                }
                // Keeps the stored producer's paused flag in line with the broadcast; an unknown
                // producer id is skipped by the safe call.
                getProducerById(response.producer_state?.producer_id)?.paused =
                    producerInfo.pause
                // Example: a broadcast pausing audio producer "p1" selects the audio consumers
                // whose producerId is p1. Any consumer among them that is still unpaused is then
                // fixed.
                val consumerChangeState =
                    sfuUtils.consumers.values.filter { consumer -> consumer.producerId == ProducerId(producerInfo.producer_id) && consumer.kind == mediaStreamTrackKind }
                for (consumer in consumerChangeState) {
                    // Resync consumers whose pause state differs from the producer's
                    if (consumer.paused != producerInfo.pause) {
                        RtkLogger.info(
                            logTag + ": Consumer " + consumer.id + " state mismatch, changing pause state " + consumer.paused + " to " + producerInfo.pause
                        )
                        // Uses a fresh scope rather than coroutineScope, so each fix runs
                        // independently on Dispatchers.Default.
                        CoroutineScope(Dispatchers.Default).launch {
                            sfuUtils.fixConsumerPauseState(consumer, producerInfo)
                        }
                    }
                }
            } catch (e: Exception) {
                RtkLogger.info(logTag + ": Error in producer toggle broadcast handler " + e)
            }
        }

        val onSelectedPeer = SocketServiceEventListener { _, _, payLoad ->
            if (roomJoined.not()) return@SocketServiceEventListener
            try {
                val response = SelectedPeersResponse.ADAPTER.decode(payLoad!!)
                RtkLogger.info(logTag + ": Selected peers: " + response.audio_peers + " " + response.compulsory_peers)
                // Audio peers and compulsory peers are passed on unchanged from the decoded
                // response.
                controllerContainer.participantController.onSelectedPeers(
                    WebSocketSelectedPeersModel(
                        response.audio_peers, response.compulsory_peers
                    )
                )
            } catch (e: Exception) {
                RtkLogger.info(logTag + ": Error in selected peer " + e)
            }
        }

        val onSelectedPeerDiff = SocketServiceEventListener { _, _, payLoad ->
            if (roomJoined.not()) return@SocketServiceEventListener
            try {
                val response = SelectedPeersDiffResponse.ADAPTER.decode(payLoad!!)
                // Each diff entry keeps its peer id and priority as sent; an empty entries list
                // forwards an empty list.
                val peerIdsWithPriorities = response.entries.map { peer -> PeerWithPriority(peer.peer_id, peer.priority) }
                controllerContainer.participantController.onSelectedPeersDiff(peerIdsWithPriorities)
            } catch (e: Exception) {
                RtkLogger.info(logTag + ": Error in selected peer diff " + e)
            }
        }

        val onPeerLeaveBroadcast = SocketServiceEventListener { _, _, payLoad ->
            RtkLogger.info(logTag + "::onPeerLeaveBroadcast")
            if (roomJoined.not()) return@SocketServiceEventListener
            try {
                val response = PeerLeaveBroadcastResponse.ADAPTER.decode(payLoad!!)
                val peerId = response.participant_id
                // The local peer's own leave is not handled here.
                if (peerId == this.peerId) return@SocketServiceEventListener
                RtkLogger.info(logTag + ": Peer left broadcast: " + peerId)

                //This call will happen on the thread of the socket service
                runBlocking { handlePeerLeft(peerId) }
            } catch (e: Exception) {
                RtkLogger.info(logTag + ": Error in peer left broadcast " + e)
            }
        }

        val onPeerProducerCloseBroadcast = SocketServiceEventListener { _, _, payLoad ->
            if (roomJoined.not()) return@SocketServiceEventListener
            try {
                val response = PeerProducerCloseBroadcastResponse.ADAPTER.decode(payLoad!!)
                if (response.participant_id == peerId) return@SocketServiceEventListener //this is response to close producer

                val producerState = response.producer_state

                RtkLogger.info(logTag + ": Producer closed broadcast " + response.participant_id)
                val producerId = producerState!!.producer_id
                // Takes the first consumer of this producer. When none exists, consumerId stays
                // null and is still passed to closeConsumer after the log.
                val consumerId = sfuUtils.consumers.values.find { it.producerId == ProducerId(producerId) }?.id
                if (consumerId == null) {
                    RtkLogger.info(logTag + ": No consumer found for producer: " + producerId)
                }
                RtkLogger.info(logTag + ": Closing consumer " + consumerId + " for " + producerId)

                //This call will happen on the thread of the socket service
                runBlocking {
                    // Runs on the socket thread, so the listener returns only after the consumer
                    // close has finished.
                    sfuUtils.closeConsumer(consumerId, this@MediaRoomController)
                }
                // For a closed screen-share producer, the participant controller is told the share
                // ended, and only if the peer is still in the joined list.
                if (producerState.screen_share) {
                    val participant =
                        rtkParticipants.joined.find { participant -> participant.id == response.participant_id }
                    participant?.let { p -> //If peer has shared screen whenever the producer is closed we will update UI
                        rtkParticipants.joined.find { participant -> participant.id == response.participant_id }
                            ?.let { participant -> controllerContainer.participantController.onPeerScreenSharedEnded(participant) }
                    }
                }
                RtkLogger.info(logTag + ": Closed consumer " + consumerId)
            } catch (e: Exception) {
                RtkLogger.info(logTag + ": Error on Producer close broadcast " + e)
            }
        }

        val onGlobalPeerPinBroadcast = SocketServiceEventListener { _, _, payLoad ->
            if (roomJoined.not()) return@SocketServiceEventListener
            try {
                // A null payload or a blank participant id both yield null, which is forwarded to
                // onPinPeer as is.
                val peerId = payLoad?.let {
                    GlobalPeerPinningBroadcastResponse.ADAPTER.decode(it).participant_id?.ifBlank { null }
                }
                RtkLogger.info(logTag + ": Pinning peerId: " + peerId)
                controllerContainer.participantController.onPinPeer(peerId)
            } catch (e: Exception) {
                RtkLogger.info(logTag + ": Error on global peer pin broadcast " + e)
            }
        }


        // Not gated by roomJoined; a null payload does nothing.
        val onBroadcastMessage = SocketServiceEventListener { _, _, payLoad ->
            try {
                payLoad?.let {
                    val response = BroadcastMessage.ADAPTER.decode(it)
                    val messageType = response.type


                    // Decode the byte array back into the original map
                    val payloadJsonElement: JsonElement =
                        JsonUtils.decodeFromByteString(json, response.payload)

                    // Convert JsonElement to Map<String, Any>
                    val payloadMap: Map<String, Any> = payloadJsonElement.jsonObject.mapNotNull { (key, jsonElement) ->
                        val value = jsonElement as? JsonPrimitive ?: return@mapNotNull null
                        key to (JsonUtils.getPrimitiveValue(value) ?: return@mapNotNull null)
                    }.toMap(HashMap())

                    // Every registered participant listener receives the message type and the
                    // flattened map.
                    controllerContainer.participantController.emitEvent { listener ->
                        listener.onNewBroadcastMessage(
                            messageType, payloadMap
                        )
                    }
                }
            } catch (e: Exception) {
                RtkLogger.error("$logTag: Error in broadcast message " + e)
            }
        }

        val onMediaRoomTerminationBroadcast = SocketServiceEventListener { _, _, payLoad ->
            // onceJoined lets the termination signal through when the room was joined at
            // some point, even if roomJoined is false now
            if (roomJoined.not() && onceJoined.not()) return@SocketServiceEventListener
            try {
                val response = MediaRoomTerminationBroadcastResponse.ADAPTER.decode(
                    payLoad!!
                )
                RtkLogger.info("$logTag: media hub terminated with reason: ${response.reason}")
                // Termination handling runs on coroutineScope, so the socket thread is not held
                // while the room is torn down.
                coroutineScope.launch {
                    onMediaRoomTerminated()
                }
            } catch (e: Exception) {
                RtkLogger.error("$logTag: failed to handle MediaRoomTerminationBroadcastResponse", e)
            }
        }

        // Every call registers fresh listener instances for all ten broadcast types at once; the
        // listener parameters are matched by name.
        socketHandler.subscribeToBroadcasts(
            onPeerJoinedBroadcast = onPeerJoinedBroadcast,
            onPeerProducerCreateBroadcast = onPeerProducerCreateBroadcast,
            onPeerProducerToggleBroadcast = onPeerProducerToggleBroadcast,
            onSelectedPeerBroadcast = onSelectedPeer,
            onSelectedPeersPriorityDiffBroadcast = onSelectedPeerDiff,
            onPeerLeftBroadcast = onPeerLeaveBroadcast,
            onPeerProducerCloseBroadcast = onPeerProducerCloseBroadcast,
            onGlobalPeerPinningBroadcast = onGlobalPeerPinBroadcast,
            onBroadcastMessage = onBroadcastMessage,
            onMediaRoomTerminationBroadcast = onMediaRoomTerminationBroadcast

        )
    }
}
