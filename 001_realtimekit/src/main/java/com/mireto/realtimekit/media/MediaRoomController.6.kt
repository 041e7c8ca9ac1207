package com.mireto.realtimekit.media

import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerId
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.participants.ParticipantController
import com.mireto.realtimekit.participants.PeerWithPriority
import com.mireto.realtimekit.self.SelfController
import com.mireto.realtimekit.socket.handlers.MediaNodeSocketHandler
import com.mireto.realtimekit.socket.socketservice.SocketServiceEventListener
import com.mireto.realtimekit.utils.JsonUtils
import com.shepeliev.webrtckmp.MediaStreamTrackKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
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
 * Routes media node broadcasts to participant, self and SFU state. Each handler catches and logs
 * its own exceptions, so a malformed payload or a missing producer_state only drops that one
 * event.
 */
class MediaRoomController : IRoomNodeController, InternalEvents {

    private val socketHandler: MediaNodeSocketHandler

    private val json: Json

    /**
     * Stored as a function and called on every use, so each event reads whatever the supplier
     * returns at that moment.
     */
    private val selfController: () -> SelfController

    private val participantController: () -> ParticipantController

    /**
     * Gates almost every broadcast handler. Events that arrive while this is false are discarded,
     * not queued.
     */
    private var roomJoined = false

    /**
     * Lets the termination broadcast through even after roomJoined has gone back to false.
     */
    private var onceJoined = false

    private val logTag: String

    private val coroutineScope: CoroutineScope

    // Registers the media node broadcast listeners and routes their events to the
    // participant, self and SFU state.
    private fun handleSocketEvents() {
        // Not gated by roomJoined, unlike the other peer broadcasts.
        val onPeerJoinedBroadcast: SocketServiceEventListener = object : SocketServiceEventListener {


            override fun onEvent(event: Int, eventId: String, payload: ByteArray?) {
                coroutineScope.launch { peerJoinedBroadcast(payload) }
            }

        }

        val onPeerProducerCreateBroadcast: SocketServiceEventListener = object : SocketServiceEventListener {
            override fun onEvent(event: Int, eventId: String, payload: ByteArray?) {
                try {
                    if (!roomJoined) return
                    val peerProducerCreateMsg = PeerProducerCreateBroadcastResponse.ADAPTER.decode(payload!!)
                    // Broadcasts about this client's own producers are ignored.
                    if (peerProducerCreateMsg.participant_id == peerId) return

                    val producerState = peerProducerCreateMsg.producer_state
                    RtkLogger.info(("$logTag: Producer created broadcast: "
                            ) + peerProducerCreateMsg.participant_id + "Producer id: " + producerState?.producer_id)

                    // A missing participant is only logged. The producer is still built and added
                    // below.
                    var participant = rtkParticipants.joined.firstOrNull() { it.id == peerProducerCreateMsg.participant_id }
                    if (participant == null) {
                        RtkLogger.info(
                            "Peer not found for producer " + producerState?.producer_id + " "
                        )
                    }

                    // A null producer_state makes the !! throw, and the catch logs it. A missing
                    // transport id or mime type becomes an empty string, and any kind other than
                    // AUDIO is treated as video.
                    val producer = com.mireto.realtimekit.internal.media.webrtc.producer.ProducerState(
                        producerId=ProducerId(producerState!!.producer_id),
                        producingTransportId = producerState.producing_transport_id ?: "",
                        kind = if (producerState.kind == ProducerKind.AUDIO) "audio" else "video",
                        paused = producerState.pause,
                        screenshare = producerState.screen_share,
                        mediaTag = producerState.mime_type ?: "",
                        participantId = peerProducerCreateMsg.participant_id
                    )
                    RtkLogger.info("$logTag: Producer meta ${producer.kind}")
                    addProducerToParticipant(producer)
                    coroutineScope.launch { peerProducerCreated(producer) }
                } catch (e: Exception) {
                    RtkLogger.info("$logTag: Error in peer producer create broadcast $e")
                }
            }
        }

        val onPeerProducerToggleBroadcast: SocketServiceEventListener = object : SocketServiceEventListener {
            override fun onEvent(event: Int, eventId: String, payload: ByteArray?) {
                if (!roomJoined) return

                try {

                    val peerProducerToggleMsg = PeerProducerToggleBroadcastResponse.ADAPTER.decode(payload!!)
                    val msgProducerState = peerProducerToggleMsg.producer_state

                    // A null producer_state maps to Video here, then fails at a later !! and is
                    // dropped by the catch.
                    val kind = if (msgProducerState?.kind == ProducerKind.AUDIO)
                        MediaStreamTrackKind.Audio else MediaStreamTrackKind.Video

                    // For this client only a pause acts, and only if the matching local track is
                    // still enabled, so a repeated pause does not toggle off twice. An unpause
                    // from this client falls through to the peer path below.
                    if (peerProducerToggleMsg.participant_id == peerId) {
                        if (msgProducerState!!.pause) {
                            when (kind) {
                                MediaStreamTrackKind.Audio -> {
                                    if (selfController().self._audioEnabled)
                                        coroutineScope.launch { audioToggledOff() }
                                }

                                MediaStreamTrackKind.Video -> {
                                    if (selfController().self._videoEnabled) coroutineScope.launch { videoToggledOff() }
                                }

                            }
                            return
                        }
                    }
                    RtkLogger.info(
                        "$logTag: Producer toggle broadcast: ${peerProducerToggleMsg.participant_id} producer id: ${msgProducerState?.producer_id}"
                    )

                    // An unknown participant ends handling here, so neither the producer nor its
                    // consumers are updated.
                    val participant = rtkParticipants.joined.firstOrNull { it.id == peerProducerToggleMsg.participant_id } ?: return

                    // Only audio pause changes are reported as mute or unmute. Video pause reaches
                    // only the stored producer and its consumers.
                    if (msgProducerState!!.kind == ProducerKind.AUDIO) {
                        if (msgProducerState.pause) {
                            participantController().onPeerAudioMuted(participant.id)
                        } else {
                            participantController().onPeerAudioUnmuted(participant.id)
                        }
                    }

                    val producer = getProducerById(peerProducerToggleMsg.producer_state?.producer_id)
                    if (producer != null) {
                        producer.paused = msgProducerState.pause
                    }


                    // Consumers match on both producer id and track kind. Each one whose paused
                    // flag differs from the broadcast is corrected.
                    val consumers = sfuUtils.consumers.values.filter {
                        it.producerId?.id == msgProducerState.producer_id && it.kind === kind
                    }

                    consumers.forEach { consumer ->
                        if (consumer.paused != msgProducerState.pause) {
                            RtkLogger.info(
                                "$logTag: Consumer ${consumer.id} state mismatch, changing pause state ${consumer.paused} to ${msgProducerState.pause}"
                            )
                            // This uses its own scope on Dispatchers.Default instead of
                            // coroutineScope, so cancelling coroutineScope does not cancel these
                            // launches.
                            CoroutineScope(Dispatchers.Default).launch {
                                pauseStateMismatched(consumer, msgProducerState)
                            }
                        }
                    }

                } catch (e: Exception) {
                    RtkLogger.info("$logTag: Error in producer toggle broadcast handler $e")
                }
            }

        }

        val onSelectedPeer: SocketServiceEventListener = object : SocketServiceEventListener {
            override fun onEvent(event: Int, topic: String, data: ByteArray?) {
                if (!roomJoined) return
                try {
                    val res = SelectedPeersResponse.ADAPTER.decode(data!!)
                    RtkLogger.info("$logTag: Selected peers: ${res.audio_peers} ${res.compulsory_peers}")
                    participantController().onSelectedPeers(res.audio_peers, res.compulsory_peers)

                } catch (e: Exception) {
                    RtkLogger.info("$logTag: Error in selected peer $e")
                }
            }

        }

        val onSelectedPeerDiff: SocketServiceEventListener = object : SocketServiceEventListener {
            override fun onEvent(event: Int, topic: String, data: ByteArray?) {
                if (!roomJoined) return
                try {
                    val resDiff = SelectedPeersDiffResponse.ADAPTER.decode(data!!).entries
                    val peerIdsWithPriorities = resDiff.map {
                        PeerWithPriority(it.peer_id, it.priority)
                    }

                    participantController().onSelectedPeersDiff(peerIdsWithPriorities)

                } catch (e: Exception) {
                    RtkLogger.info("$logTag: Error in selected peer diff $e")
                }

            }

        }

        val onPeerLeaveBroadcast: SocketServiceEventListener = object : SocketServiceEventListener {
            override fun onEvent(event: Int, subtopic: String, data: ByteArray?) {
                RtkLogger.info("$logTag::onPeerLeaveBroadcast")
                if (!roomJoined) return
                try {
                    val peerLeaveMsg = PeerLeaveBroadcastResponse.ADAPTER.decode(data!!)
                    val participantId = peerLeaveMsg.participant_id
                    if (participantId == peerId) return
                    RtkLogger.info("$logTag: Peer left broadcast: $participantId")
                    // Blocks the socket callback thread until peerLeft returns, so the peer is
                    // fully removed before this handler exits.
                    runBlocking {
                        peerLeft(participantId)
                    }

                } catch (e: Exception) {
                    RtkLogger.info("$logTag: Error in peer left broadcast $e")
                }
            }

        }

        val onPeerProducerCloseBroadcast: SocketServiceEventListener = object : SocketServiceEventListener {
            override fun onEvent(event: Int, topic: String, data: ByteArray?) {

                if (!roomJoined) return
                try {
                    val peerProducerClosedMsg = PeerProducerCloseBroadcastResponse.ADAPTER.decode(data!!)
                    if (peerProducerClosedMsg.participant_id == peerId) return
                    val msgProducerState = peerProducerClosedMsg.producer_state

                    RtkLogger.info("$logTag: Producer closed broadcast ${peerProducerClosedMsg.participant_id}")

                    val producerId = msgProducerState!!.producer_id
                    val consumers = sfuUtils.consumers.values.filter { it -> it.producerId?.id == producerId }
                    // Only the first consumer for the producer is closed. consumerClosed is called
                    // even when no consumer matched and the id is null.
                    val consumerId = consumers.firstOrNull()?.id

                    if (consumerId == null) {
                        RtkLogger.info("$logTag: No consumer found for producer: $producerId")
                    }

                    RtkLogger.info("$logTag: Closing consumer ${consumerId ?: "null"} for $producerId")
                    runBlocking {
                        consumerClosed(consumerId)
                    }

                    // Only screen-share producers trigger the screen-share-ended notification, and
                    // only for a participant still in the joined list.
                    if (msgProducerState.screen_share) {
                        val participant = rtkParticipants.joined.firstOrNull { it.id == peerProducerClosedMsg.participant_id }
                        if (participant != null) {
                            rtkParticipants.joined.firstOrNull { it.id == peerProducerClosedMsg.participant_id }?.let { participantController().onPeerScreenSharedEnded(it) }
                        }
                    }

                    RtkLogger.info("$logTag: Closed consumer ${consumerId ?: "null"}")

                } catch (e: Exception) {
                    RtkLogger.info("$logTag: Error on Producer close broadcast $e")
                }

            }

        }

        val onGlobalPeerPinBroadcast: SocketServiceEventListener = object : SocketServiceEventListener {
            override fun onEvent(event: Int, subtopic: String, data: ByteArray?) {
                if (!roomJoined) return
                try {
                    // A null payload and a null or blank participant id both become null, and that
                    // null is passed to onPinPeer.
                    val peerId = if (data != null) {
                        GlobalPeerPinningBroadcastResponse
                            .ADAPTER
                            .decode(data).participant_id
                            .takeIf { !it.isNullOrBlank() }
                    } else null

                    RtkLogger.info("$logTag: Pinning peerId: $peerId")
                    participantController().onPinPeer(peerId)

                } catch (e: Exception) {
                    RtkLogger.info("$logTag: Error on global peer pin broadcast $e")
                }
            }

        }

        // Not gated by roomJoined, so broadcast messages are delivered before the room is joined.
        // Null data is ignored without error.
        val onBroadcastMessage: SocketServiceEventListener = object : SocketServiceEventListener {
            override fun onEvent(event: Int, subtopic: String, data: ByteArray?) {
                try {
                    data?.let { payload ->
                        val res = BroadcastMessage.ADAPTER.decode(payload)
                        val payloadJsonElement = JsonUtils.decodeFromByteString(json, res.payload)
                        val jsonObject = payloadJsonElement.jsonObject
                        // Only top-level JSON primitives are kept. For example,
                        // {"a":1,"b":{"c":2}} yields a map holding only key a. Nested objects and
                        // arrays are dropped, as is any primitive whose converted value is null.
                        val payload = HashMap<String, Any>().apply {
                            for ((key, value) in jsonObject) {
                                val primitiveValue = (value as? JsonPrimitive)?.let { JsonUtils.getPrimitiveValue(it) } ?: continue
                                put(key, primitiveValue)
                            }
                        }
                        participantController().emitEvent { it.onNewBroadcastMessage(res.type, payload) }
                    }
                } catch (e: Exception) {
                    RtkLogger.error("$logTag: Error in broadcast message $e")
                }
            }
        }

        val onMediaRoomTerminationBroadcast: SocketServiceEventListener = object : SocketServiceEventListener {
            override fun onEvent(event: Int, subtopic: String, data: ByteArray?) {
                // Accepted once the room has ever been joined, so a termination that arrives after
                // leaving is still handled.
                if (!roomJoined && !onceJoined) return
                try {
                    val reason = MediaRoomTerminationBroadcastResponse.ADAPTER.decode(data!!).reason
                    RtkLogger.info("$logTag: media hub terminated with reason: $reason")
                    coroutineScope.launch { mediaRoomTerminated() }
                } catch (e: Exception) {
                    RtkLogger.error("$logTag: failed to handle MediaRoomTerminationBroadcastResponse", e)
                }
            }
        }

        // The arguments are positional and all share one type, so this order must match the
        // parameter order of subscribeToBroadcasts. Swapping two would route events to the wrong
        // handler.
        socketHandler.subscribeToBroadcasts(
            onPeerJoinedBroadcast,
            onPeerProducerCreateBroadcast,
            onPeerProducerToggleBroadcast,
            onSelectedPeer,
            onSelectedPeerDiff,
            onPeerLeaveBroadcast,
            onPeerProducerCloseBroadcast,
            onGlobalPeerPinBroadcast,
            onBroadcastMessage,
            onMediaRoomTerminationBroadcast
        )
    }
}
