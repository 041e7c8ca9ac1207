// Stand-in for the meeting server (the maker's backend): one meeting's state (peers, chat, polls, stores,
// stage, waitlist, pins, recording, livestream, transcript, connected meetings) and the dispatch of the
// socket events its peers send, each answered with the request's event and id and routed to the peers
// it is for.
package com.mireto.standin.server

import com.mireto.realtimekit.proto.SocketMessage
import com.squareup.wire.Message
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.WebSocketSession
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import media.CreateTransportRequest
import media.CreateTransportResponse
import media.ProducerKind
import media.ProducerState
import media.RenegotiateRequest
import media.SessionDescription
import media.edge.ConsumePeerResponse
import media.edge.ConsumePeersRequest
import media.edge.ConsumerCloseRequest
import media.edge.ConsumerIdsMap
import media.edge.ConsumerState
import media.edge.GlobalPeerPinningBroadcastResponse
import media.edge.GlobalPeerPinningRequest
import media.edge.HostMediaControlForAllPeerRequest
import media.edge.HostMediaControlForAllPeerResponse
import media.edge.HostMediaControlForPeerRequest
import media.edge.HostMediaControlForPeerResponse
import media.edge.KickPeerRequest
import media.edge.PeerJoinBroadcastResponse
import media.edge.PeerJoinCompleteResponse
import media.edge.PeerJoinRequest
import media.edge.PeerLeaveBroadcastResponse
import media.edge.PeerLeaveRequest
import media.edge.PeerLeaveResponse
import media.edge.PeerProducerCloseBroadcastResponse
import media.edge.PeerProducerCreateBroadcastResponse
import media.edge.PeerProducerToggleBroadcastResponse
import media.edge.ProducerCloseRequest
import media.edge.ProducerClosingResponse
import media.edge.ProducerCreateRequest
import media.edge.ProducerCreateResponse
import media.edge.ProducerToggleRequest
import media.edge.ProducerTrack
import media.edge.RoomParticipants
import media.edge.RoomState
import media.edge.SelectedPeersResponse
import okio.ByteString
import okio.ByteString.Companion.encodeUtf8
import okio.ByteString.Companion.toByteString
import socket.ai.MeetingTranscript
import socket.api.ErrorMessage
import socket.chat.ChatMessage
import socket.chat.DeleteChatMessageRequest
import socket.chat.DeleteChatMessageResponse
import socket.chat.EditChatMessageRequest
import socket.chat.EditChatMessageResponse
import socket.chat.GetChatMessagesResponse
import socket.chat.GetPaginatedChatMessageRoomRequest
import socket.chat.GetPaginatedChatMessageRoomResponse
import socket.chat.PinChatMessageRequest
import socket.chat.PinChatMessageResponse
import socket.chat.SendChatMessageToPeersRequest
import socket.chat.SendChatMessageToPeersResponse
import socket.chat.SendChatMessageToRoomRequest
import socket.chat.SendChatMessageToRoomResponse
import socket.livestreaming.GetStageRequestsResponse
import socket.livestreaming.GrantStageAccessRequest
import socket.livestreaming.LeaveStageRequest
import socket.livestreaming.LiveStreamingEvent
import socket.livestreaming.StageRequest
import socket.plugin.AddPluginRequest
import socket.plugin.DisablePluginResponse
import socket.plugin.EnablePluginForPeersRequest
import socket.plugin.EnablePluginResponse
import socket.plugin.EnablePluginsResponse
import socket.plugin.PluginEventResponse
import socket.plugin.PluginEventToPeersRequest
import socket.plugin.PluginEventToRoomRequest
import socket.plugin.PluginStoreDeleteKeysRequest
import socket.plugin.PluginStoreDeleteRequest
import socket.plugin.PluginStoreGetKeysRequest
import socket.plugin.PluginStoreInsertKeysRequest
import socket.plugin.PluginStoreItem
import socket.plugin.PluginStoreResponse
import socket.polls.GetPollsResponse
import socket.polls.NewPollRequest
import socket.polls.Poll
import socket.polls.PollOption
import socket.polls.PollVote
import socket.polls.UpdatePollResponse
import socket.polls.VotePollRequest
import socket.preset.ChatChannelPatch
import socket.preset.ChatPresetPatch
import socket.preset.PresetPatch
import socket.preset.UpdatePeerPreset
import socket.preset.UpdatePeersPresetResponse
import socket.recording.RecordingEvent
import socket.room.AcceptWaitingRoomRequests
import socket.room.BroadcastMessage
import socket.room.BroadcastType
import socket.room.ConnectedMeetingDump
import socket.room.ConnectedMeetingPeer
import socket.room.CreateConnectedRoomsRequest
import socket.room.CreateConnectedRoomsResponse
import socket.room.CreateRoomResponsePayload
import socket.room.DisableConnectedRoomsRequest
import socket.room.DisableConnectedRoomsResponse
import socket.room.GetConnectedRoomsDumpResponse
import socket.room.GetPeerInfoRequest
import socket.room.GetRoomStageStateResponse
import socket.room.GetWaitingRoomRequests
import socket.room.JoinRoomRequest
import socket.room.MovePeersBetweenRoomsRequest
import socket.room.MovedPeer
import socket.room.PeerFlags
import socket.room.PeerInfoResponse
import socket.room.PeerStatusUpdate
import socket.room.RemoveParticipantsRequest
import socket.room.RoomInfo
import socket.room.RoomInfoResponse
import socket.room.RoomPeerCountResponse
import socket.room.RoomPeersInfoResponse
import socket.room.StageType
import socket.room.TransferPeer
import socket.room.WaitingRoomRequest

/** Event ids: room events are the slug, chat 1 shl 16, plugins 2 shl 16, polls 3 shl 16, presets
 *  5 shl 16, media (3 shl 24) or slug (the 1 shl 24 variant is handled alike), errors 65535. */
object Ev {
    const val CHAT = 1 shl 16; const val PLUGIN = 2 shl 16; const val POLL = 3 shl 16
    const val UPDATE_USER_PRESET = (5 shl 16) + 1; const val MEDIA = 3 shl 24; const val ERROR = 0xFFFF
}

/** One socket connection: a peer of a meeting, with what the server keeps for it. */
class Peer(val id: String, val claims: Claims, val token: String, var session: WebSocketSession) {
    val userId get() = claims.participantId
    var name = claims.name ?: claims.participantId
    var picture: String? = null
    var joined = false
    var waitlisted = false
    var inMedia = false
    var stage = if (claims.preset == "webinar_viewer") StageType.STAGE_TYPE_OFF_STAGE else StageType.STAGE_TYPE_ON_STAGE
    val producers = LinkedHashMap<String, ProducerState>()
    val producerSections = HashMap<String, Section>()
    val transports = LinkedHashMap<String, Transport>()
    val consumers = HashMap<String, Pair<Transport, String>>() // consumer id -> transport, mid

    fun matches(ids: Collection<String>) = id in ids || userId in ids

    suspend fun close(reason: CloseReason) = session.close(reason)

    suspend fun send(event: Int, id: String?, payload: ByteString?) {
        runCatching { session.outgoing.send(Frame.Binary(true, SocketMessage(event, id, payload).encode())) }
    }

    fun proto() = socket.room.Peer(
        peer_id = id, user_id = userId, name = name, display_name = name, stage_type = stage,
        custom_participant_id = claims.customParticipantId ?: userId, preset_id = claims.preset,
        display_picture_url = picture, waitlisted = waitlisted, flags = PeerFlags(claims.preset, "NONE", false),
    )

    fun participant() = RoomParticipants(
        peer_id = id, user_id = userId, display_name = name, user_name = name,
        custom_participant_id = claims.customParticipantId ?: userId, preset_id = claims.preset,
        producer_states = producers.values.toList(),
    )
}

class Meeting(val id: String, private val server: StandinServer) {
    var title = id
    var parent: Meeting? = null
    val children = ArrayList<Meeting>()
    private val createdAt = System.currentTimeMillis() / 1000
    private val mutex = Mutex()
    private val counter = AtomicInteger()
    val peers = LinkedHashMap<String, Peer>()
    val messages = ArrayList<ChatMessage>()
    val polls = LinkedHashMap<String, Poll>()
    val plugins = LinkedHashMap<String, String>() // active plugin id -> peer id that enabled it
    val stores = HashMap<Pair<String, String>, LinkedHashMap<String, PluginStoreItem>>()
    var pinned: String? = null
    var recordingId: String? = null
    var livestreamUrl: String? = null
    val transcript = StringBuilder()
    /** User id of a peer moved here -> whom to tell MovedPeer once it has joined. */
    val movedNotices: MutableMap<String, Set<Peer>> = ConcurrentHashMap()

    private fun next(prefix: String) = "$prefix-${counter.incrementAndGet()}"
    private val joined get() = peers.values.filter { it.joined }
    private val inMedia get() = peers.values.filter { it.inMedia }
    private val hosts get() = joined.filter { it.claims.isHost }

    private suspend fun push(to: Collection<Peer>, event: Int, msg: Message<*, *>?, id: String? = null) =
        to.forEach { it.send(event, id, msg?.encodeByteString()) }

    /** The peer the socket is for: a peer id still kept (its socket dropped) resumes with its state. */
    suspend fun connect(peer: Peer, oldPeerId: String?): Peer = mutex.withLock {
        peers[peer.id]?.let { kept -> return@withLock kept.also { it.session = peer.session } }
        oldPeerId?.let { peers[it] }?.let { leave(it) }
        peers[peer.id] = peer
        peer
    }

    /** A socket closed normally leaves at once; a dropped one's peer is kept [DROP_GRACE_MILLIS] for it to come back. */
    suspend fun disconnect(peer: Peer, session: WebSocketSession, dropped: Boolean) {
        if (dropped) delay(DROP_GRACE_MILLIS)
        mutex.withLock { if (peers[peer.id] === peer && peer.session === session) leave(peer) }
    }

    private suspend fun leave(peer: Peer) {
        peers.remove(peer.id)
        if (peer.inMedia) push(inMedia, Ev.MEDIA + 26, PeerLeaveBroadcastResponse(peer.id))
        if (peer.joined) {
            push(joined, 4, PeerInfoResponse(peer.proto()))
            push(joined, 17, RoomPeerCountResponse(joined.size.toLong()))
        }
        if (peer.waitlisted) push(hosts, 33, waitingRoom())
        if (pinned == peer.id) pinned = null
    }

    /** Peer ids whose session the server ended: their sockets are refused. */
    val ended: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The connection of [peerId] lost as a network drop loses it: closed abnormally, not left; when [end],
     *  the server also ends the peer's session, so the client can only come back under a new peer id. */
    suspend fun drop(peerId: String, end: Boolean = false) = mutex.withLock {
        peers[peerId]?.also { if (end) { ended += peerId; leave(it) } }
    }?.close(CloseReason(CloseReason.Codes.GOING_AWAY, "dropped"))

    // ---- pushes started by REST calls or by the host of the test (the server's other inputs) ----

    suspend fun recording(event: Int) = mutex.withLock { push(joined, event, RecordingEvent(recordingId ?: "")) }

    suspend fun livestream(event: Int) = mutex.withLock { push(joined, event, LiveStreamingEvent(livestreamUrl ?: "")) }

    /** A line of speech as a transcriber hears it (stamped in Unix seconds): pushed live, and kept for the
     *  CSV when final. */
    suspend fun transcribe(peerId: String, text: String, partial: Boolean = false) = mutex.withLock {
        val p = peers[peerId] ?: return@withLock
        val line = listOf((System.currentTimeMillis() / 1000).toString(), p.id, p.userId,
            p.claims.customParticipantId ?: p.userId, p.name, text).joinToString(",")
        if (!partial) transcript.append(line).append('\n')
        push(joined, 32, MeetingTranscript(line, partial))
    }

    /** A change of a user's public chat permissions, as a host's dashboard would make it. */
    suspend fun patchPublicChat(userId: String, canSend: Boolean, text: Boolean, files: Boolean) = mutex.withLock {
        val patch = PresetPatch(ChatPresetPatch(ChatChannelPatch(canSend, text, files)))
        push(joined, Ev.UPDATE_USER_PRESET, UpdatePeersPresetResponse(listOf(UpdatePeerPreset(userId, patch))))
    }

    // ---- the socket ----

    suspend fun handle(from: Peer, bytes: ByteArray) = mutex.withLock {
        val m = SocketMessage.ADAPTER.decode(bytes)
        val p = m.payload ?: ByteString.EMPTY
        val event = if (m.event ushr 24 in 1..3) Ev.MEDIA or (m.event and 0xFFFFFF) else m.event
        try {
            val reply = dispatch(from, event, m.id, p)
            if (reply !== NO_REPLY) from.send(m.event, m.id, (reply as Message<*, *>?)?.encodeByteString())
        } catch (e: Exception) {
            from.send(Ev.ERROR, m.id, ErrorMessage(e.message ?: e.toString()).encodeByteString())
        }
    }

    private object NO_REPLY

    private companion object {
        const val DROP_GRACE_MILLIS = 30_000L
    }

    /** What comes back to the sender ([NO_REPLY] for a send that gets nothing); pushes go out here. */
    private suspend fun dispatch(from: Peer, event: Int, mid: String?, p: ByteString): Any? = when (event) {
        0 -> PeerInfoResponse(peers[GetPeerInfoRequest.ADAPTER.decode(p).peer_id]?.proto())
        2 -> RoomPeersInfoResponse(joined.map { it.proto() })
        3 -> joinRoom(from, JoinRoomRequest.ADAPTER.decode(p))
        5 -> RoomInfoResponse(RoomInfo(createdAt))
        11 -> RoomPeersInfoResponse(joined.filter { it.stage == StageType.STAGE_TYPE_ON_STAGE }.map { it.proto() })
        12 -> stageRequests()
        13 -> stage(from, StageType.STAGE_TYPE_REQUESTED_STAGE)
        14, 19 -> targets(from, event, p).forEach { stage(it, StageType.STAGE_TYPE_OFF_STAGE) }.let { NO_REPLY }
        15, 16 -> {
            requireHost(from)
            val to = joined.filter { it.matches(GrantStageAccessRequest.ADAPTER.decode(p).user_ids) }
            push(to, event, null)
            to.forEach { stage(it, if (event == 15) StageType.STAGE_TYPE_APPROVED_STAGE else StageType.STAGE_TYPE_OFF_STAGE) }
            NO_REPLY
        }
        18 -> stage(from, StageType.STAGE_TYPE_ON_STAGE)
        20 -> (parent ?: this).let { root -> GetConnectedRoomsDumpResponse(root.dump(), root.children.map { it.dump() }) }
        21 -> createRooms(from, CreateConnectedRoomsRequest.ADAPTER.decode(p))
        22 -> disableRooms(from, DisableConnectedRoomsRequest.ADAPTER.decode(p))
        23 -> movePeers(from, MovePeersBetweenRoomsRequest.ADAPTER.decode(p))
        29 -> push(joined, 29, BroadcastMessage.ADAPTER.decode(p), from.id).let { NO_REPLY }
        30 -> kick(from, joined.filter {
            it.id == KickPeerRequest.ADAPTER.decode(p).peer_id || it.id in RemoveParticipantsRequest.ADAPTER.decode(p).peers
        }, 30)
        31 -> kick(from, joined - from, 31)
        33 -> waitingRoom()
        34, 36 -> admit(from, AcceptWaitingRoomRequests.ADAPTER.decode(p).user_ids, event == 34)
        39 -> broadcastTo(from, BroadcastMessage.ADAPTER.decode(p))
        43 -> GetRoomStageStateResponse( // the client looks its users up by user id
            joined.filter { it.stage == StageType.STAGE_TYPE_ON_STAGE }.map { it.userId },
            joined.filter { it.stage == StageType.STAGE_TYPE_APPROVED_STAGE }.map { it.userId },
            joined.filter { it.stage == StageType.STAGE_TYPE_REQUESTED_STAGE }.map { it.userId },
        )
        Ev.CHAT + 0 -> GetChatMessagesResponse(messages.filter { visible(it, from) })
        Ev.CHAT + 1 -> SendChatMessageToRoomRequest.ADAPTER.decode(p).let { r ->
            val msg = chat(from, r.message_type, r.payload, emptyList())
            push(joined - from, event, SendChatMessageToRoomResponse(msg), mid)
            SendChatMessageToRoomResponse(msg)
        }
        Ev.CHAT + 2 -> SendChatMessageToPeersRequest.ADAPTER.decode(p).let { r ->
            // the client names its targets (and itself) by peer id; the message keeps their user ids
            val msg = chat(from, r.message_type, r.payload, r.target_user_ids.map { peers[it]?.userId ?: it }.distinct())
            push(joined.filter { it !== from && visible(msg, it) }, event, SendChatMessageToPeersResponse(msg), mid)
            SendChatMessageToPeersResponse(msg)
        }
        Ev.CHAT + 3 -> EditChatMessageRequest.ADAPTER.decode(p).let { r ->
            val reply = EditChatMessageResponse(update(r.chat_id, from) {
                it.copy(payload = r.payload, payload_type = r.message_type, is_edited = true)
            })
            reply.message?.let { msg -> push(joined.filter { it !== from && visible(msg, it) }, event, reply, mid) }
            reply
        }
        Ev.CHAT + 4 -> DeleteChatMessageRequest.ADAPTER.decode(p).let { r ->
            val msg = messages.firstOrNull { it.chat_id == r.chat_id && it.user_id == from.userId }
                ?: error("no message ${r.chat_id} of this user")
            messages.remove(msg)
            push(joined.filter { it !== from && visible(msg, it) }, event, DeleteChatMessageResponse(r.chat_id), mid)
            DeleteChatMessageResponse(r.chat_id)
        }
        Ev.CHAT + 5 -> page(from, GetPaginatedChatMessageRoomRequest.ADAPTER.decode(p))
        Ev.CHAT + 10 -> PinChatMessageRequest.ADAPTER.decode(p).let { r ->
            val reply = PinChatMessageResponse(update(r.chat_id, null) { it.copy(pinned = r.pinned) })
            reply.message?.let { msg -> push(joined.filter { it !== from && visible(msg, it) }, event, reply, mid) }
            reply
        }
        Ev.PLUGIN + 9 -> PluginStoreInsertKeysRequest.ADAPTER.decode(p).let { r ->
            val store = stores.getOrPut(r.plugin_id to r.store_name) { LinkedHashMap() }
            val items = r.store_items.map {
                PluginStoreItem(System.currentTimeMillis().toString(), from.id, it.key, it.payload ?: ByteString.EMPTY)
            }
            items.forEach { store[it.store_key] = it }
            storeReply(from, event, mid, PluginStoreResponse(r.plugin_id, r.store_name, items))
        }
        Ev.PLUGIN + 10 -> PluginStoreGetKeysRequest.ADAPTER.decode(p).let { r ->
            val store = stores[r.plugin_id to r.store_name].orEmpty()
            val keys = r.store_items.map { it.key }
            PluginStoreResponse(r.plugin_id, r.store_name, store.values.filter { keys.isEmpty() || it.store_key in keys })
        }
        Ev.PLUGIN + 11 -> PluginStoreDeleteKeysRequest.ADAPTER.decode(p).let { r ->
            val store = stores[r.plugin_id to r.store_name]
            val items = r.store_items.mapNotNull { store?.remove(it.key)?.copy(peer_id = from.id) }
            storeReply(from, event, mid, PluginStoreResponse(r.plugin_id, r.store_name, items))
        }
        Ev.PLUGIN + 12 -> PluginStoreDeleteRequest.ADAPTER.decode(p).let { r ->
            stores.remove(r.plugin_id to r.store_name)
            storeReply(from, event, mid, PluginStoreResponse(r.plugin_id, r.store_name))
        }
        in Ev.PLUGIN..Ev.PLUGIN + 8 -> plugin(from, event, p)
        Ev.POLL + 0 -> NewPollRequest.ADAPTER.decode(p).let { r ->
            val poll = Poll(next("poll"), r.question, r.anonymous, r.hide_votes, from.name,
                r.options.map { PollOption(it, 0, emptyList()) })
            polls[poll.poll_id] = poll
            push(joined - from, event, UpdatePollResponse(poll), mid)
            UpdatePollResponse(poll)
        }
        Ev.POLL + 1 -> GetPollsResponse(polls.values.toList())
        Ev.POLL + 2 -> VotePollRequest.ADAPTER.decode(p).let { r ->
            val poll = polls[r.poll_id] ?: error("no poll ${r.poll_id}")
            require(poll.options.none { o -> o.votes.any { it.user_id == from.userId } }) { "already voted" }
            val options = poll.options.mapIndexed { i, o ->
                if (i != r.index) o else o.copy(count = (o.count ?: 0) + 1, votes = o.votes + PollVote(from.userId, from.name))
            }
            polls[poll.poll_id] = poll.copy(options = options)
            push(joined, Ev.POLL + 3, UpdatePollResponse(polls[poll.poll_id]))
            NO_REPLY
        }
        else -> media(from, event, p)
    }

    private suspend fun media(from: Peer, event: Int, p: ByteString): Any? = when (event - Ev.MEDIA) {
        1 -> CreateTransportRequest.ADAPTER.decode(p).let { r ->
            val t = Transport(next("transport"), r.consuming, sectionsOf(r.description?.sdp ?: "").toMutableList())
            from.transports[t.id] = t
            CreateTransportResponse(t.id, SessionDescription(r.description?.target ?: media.Target.PUBLISHER,
                "answer", t.write(false, server.fingerprint)))
        }
        2 -> ProducerCreateRequest.ADAPTER.decode(p).let { r ->
            val t = from.transports[r.producing_transport_id] ?: from.transports.values.last { !it.consuming }
            t.sections = sectionsOf(r.description!!.sdp).toMutableList()
            val state = ProducerState(next("producer"), t.id,
                if (r.kind == "audio") ProducerKind.AUDIO else ProducerKind.VIDEO, r.paused, r.screen_share, r.codec)
            from.producers[state.producer_id] = state
            from.producerSections[state.producer_id] =
                t.sections.lastOrNull { it.msid?.endsWith(r.track_id) == true } ?: t.sections.last { it.kind == r.kind }
            push(inMedia - from, Ev.MEDIA + 27, PeerProducerCreateBroadcastResponse(from.id, state))
            ProducerCreateResponse(state.producer_id,
                SessionDescription(media.Target.PUBLISHER, "answer", t.write(false, server.fingerprint)))
        }
        3 -> ConsumePeersRequest.ADAPTER.decode(p).let { r ->
            val t = from.transports[r.consuming_transport_id] ?: from.transports.values.last { it.consuming }
            val states = r.requests.mapNotNull { c ->
                val owner = peers[c.producing_peer_id] ?: return@mapNotNull null
                val producer = owner.producers[c.producer_id] ?: return@mapNotNull null
                val consumerId = next("consumer")
                val section = consumerSection(if (producer.kind == ProducerKind.AUDIO) "audio" else "video",
                    t.sections.size.toString(), owner.id, consumerId, owner.producerSections[producer.producer_id])
                t.sections += section
                from.consumers[consumerId] = t to section.mid
                producer.producer_id to ConsumerState(consumerId, ProducerTrack(consumerId, owner.id))
            }
            ConsumePeerResponse(ConsumerIdsMap(states.toMap()),
                SessionDescription(media.Target.SUBSCRIBER, "offer", t.write(true, server.fingerprint)))
        }
        4 -> ProducerToggleRequest.ADAPTER.decode(p).let { r ->
            val state = from.producers[r.producerId]?.copy(pause = r.paused) ?: error("no producer ${r.producerId}")
            from.producers[state.producer_id] = state
            push(inMedia - from, Ev.MEDIA + 28, PeerProducerToggleBroadcastResponse(from.id, state))
            NO_REPLY
        }
        5 -> NO_REPLY // a consumer paused or resumed: nothing to forward without real media
        6 -> ProducerCloseRequest.ADAPTER.decode(p).let { r ->
            val state = from.producers.remove(r.producer_id) ?: error("no producer ${r.producer_id}")
            val t = from.transports[state.producing_transport_id]
            r.description?.let { d -> t?.sections = sectionsOf(d.sdp).toMutableList() }
            push(inMedia - from, Ev.MEDIA + 29, PeerProducerCloseBroadcastResponse(from.id, state))
            ProducerClosingResponse(t?.let { SessionDescription(media.Target.PUBLISHER, "answer", it.write(false, server.fingerprint)) })
        }
        7 -> ConsumerCloseRequest.ADAPTER.decode(p).consumer_ids.forEach { id ->
            from.consumers.remove(id)?.let { (t, mid) -> t.sections.firstOrNull { it.mid == mid }?.direction = "inactive" }
        }.let { NO_REPLY }
        16 -> PeerJoinRequest.ADAPTER.decode(p).let { r ->
            if (r.peer_name.isNotBlank()) from.name = r.peer_name
            r
        }
        17 -> PeerLeaveRequest.ADAPTER.decode(p).let { r ->
            from.inMedia = false
            from.producers.clear()
            push(inMedia, Ev.MEDIA + 26, PeerLeaveBroadcastResponse(from.id))
            PeerLeaveResponse(r.close_room && from.claims.isHost)
        }
        19 -> GlobalPeerPinningRequest.ADAPTER.decode(p).let { r ->
            requireHost(from)
            pinned = r.participant_id.ifBlank { null }
            push(inMedia, Ev.MEDIA + 30, GlobalPeerPinningBroadcastResponse(r.participant_id))
            NO_REPLY
        }
        20 -> {
            push(inMedia - from, Ev.MEDIA + 25, PeerJoinBroadcastResponse(from.participant()))
            val others = inMedia - from
            from.inMedia = true
            PeerJoinCompleteResponse(others.map { it.participant() }, RoomState(listOfNotNull(pinned)),
                SelectedPeersResponse(others.filter { o -> o.producers.values.any { it.kind == ProducerKind.AUDIO } }.map { it.id }))
        }
        50 -> RenegotiateRequest.ADAPTER.decode(p).let { r ->
            // a HIVE client names its own transport id, a CF client the server's
            from.transports[r.transport_id] ?: from.transports.values.lastOrNull { it.consuming } ?: error("no transport ${r.transport_id}")
            r
        }
        100 -> NO_REPLY // audio activity: no active-speaker detection here
        93 -> HostMediaControlForPeerRequest.ADAPTER.decode(p).let { r ->
            requireHost(from)
            peers[r.peerId]?.let { muteBy(it, r.audio, r.video) }
            HostMediaControlForPeerResponse("success")
        }
        94 -> HostMediaControlForAllPeerRequest.ADAPTER.decode(p).let { r ->
            requireHost(from)
            (inMedia - from).forEach { muteBy(it, r.audio, r.video) }
            HostMediaControlForAllPeerResponse("success")
        }
        else -> error("event $event is not served by the stand-in meeting server")
    }

    /** The target is told that its own producers of the kinds named are paused; its client turns them off. */
    private suspend fun muteBy(target: Peer, audio: Boolean, video: Boolean) = target.producers.values
        .filter { if (it.kind == ProducerKind.AUDIO) audio else video && !it.screen_share }
        .forEach { target.send(Ev.MEDIA + 28, null, PeerProducerToggleBroadcastResponse(target.id, it.copy(pause = true)).encodeByteString()) }

    private fun requireHost(from: Peer) = require(from.claims.isHost) { "not permitted for preset ${from.claims.preset}" }

    private suspend fun joinRoom(from: Peer, r: JoinRoomRequest): PeerInfoResponse {
        r.peer?.let { peer ->
            (peer.display_name.ifBlank { peer.name }).takeIf { it.isNotBlank() }?.let { from.name = it }
            from.picture = peer.picture ?: peer.display_picture_url
        }
        if (from.claims.waits && !from.joined) {
            from.waitlisted = true
            push(hosts, 33, waitingRoom())
        } else admit(from)
        return PeerInfoResponse(from.proto())
    }

    private suspend fun admit(peer: Peer) {
        peer.waitlisted = false
        peer.joined = true
        movedNotices.remove(peer.userId)?.let { push(it, 25, MovedPeer(id, peer.claims.customParticipantId ?: peer.userId)) }
        push(joined - peer, 3, PeerInfoResponse(peer.proto()))
        push(joined, 17, RoomPeerCountResponse(joined.size.toLong()))
    }

    private suspend fun admit(from: Peer, ids: List<String>, accept: Boolean): Any {
        requireHost(from)
        for (peer in peers.values.filter { it.waitlisted && it.matches(ids) }) {
            if (accept) {
                admit(peer)
                peer.send(35, null, PeerInfoResponse(peer.proto()).encodeByteString())
            } else {
                peer.waitlisted = false
                peer.send(37, null, null)
            }
        }
        push(hosts, 33, waitingRoom())
        return NO_REPLY
    }

    private fun waitingRoom() = GetWaitingRoomRequests(peers.values.filter { it.waitlisted }.map {
        WaitingRoomRequest(it.id, it.userId, it.name, it.picture, it.claims.customParticipantId ?: it.userId, it.claims.preset)
    })

    private fun stageRequests() = GetStageRequestsResponse(
        joined.filter { it.stage == StageType.STAGE_TYPE_REQUESTED_STAGE }.map { StageRequest(it.id) })

    private suspend fun stage(peer: Peer, type: StageType): Any {
        val wasRequest = peer.stage == StageType.STAGE_TYPE_REQUESTED_STAGE || type == StageType.STAGE_TYPE_REQUESTED_STAGE
        peer.stage = type
        push(joined, 38, PeerStatusUpdate(peer.id, type))
        if (wasRequest) push(hosts, 12, stageRequests())
        return NO_REPLY
    }

    /** Whom a cancel (14: the sender) or leave-stage request (19: the ids named; others' only by a host) is for. */
    private fun targets(from: Peer, event: Int, p: ByteString): List<Peer> {
        if (event == 14) return listOf(from)
        val ids = LeaveStageRequest.ADAPTER.decode(p).user_ids
        return joined.filter { it.matches(ids) }.also { t -> if (t.any { it !== from }) requireHost(from) }
    }

    /** The victims are told (30 kick, 31 kick all) and leave; the host gets the reply to its request. */
    private suspend fun kick(from: Peer, victims: List<Peer>, event: Int): Any? {
        requireHost(from)
        for (v in victims) {
            v.send(event, null, null)
            leave(v)
        }
        return null
    }

    private suspend fun broadcastTo(from: Peer, r: BroadcastMessage): Any {
        val to = if (r.broadcast_type == BroadcastType.BROADCAST_TYPE_ROOMS) {
            r.destination_ids.mapNotNull { server.meetings[it] }.flatMap { m -> m.peers.values.filter { it.joined } }
        } else joined.filter { it.id in r.destination_ids }
        push(to - from, 29, r, from.id)
        return NO_REPLY
    }

    private fun chat(from: Peer, type: Int, payload: String, targets: List<String>): ChatMessage {
        val now = System.currentTimeMillis()
        return ChatMessage(next("chat"), from.userId, from.name, false, false, payload, type, now / 1000, now,
            targets).also { messages += it }
    }

    private fun visible(msg: ChatMessage, to: Peer) =
        msg.target_user_ids.isEmpty() || to.matches(msg.target_user_ids) || msg.user_id == to.userId

    private fun update(chatId: String, author: Peer?, change: (ChatMessage) -> ChatMessage): ChatMessage? {
        val i = messages.indexOfFirst { it.chat_id == chatId && (author == null || it.user_id == author.userId) }
        if (i < 0) return null
        messages[i] = change(messages[i])
        return messages[i]
    }

    /** The room's messages (or, filtered by a user, the private ones between the sender and that user)
     *  from the timestamp on (or, reversed as by default, before it), nearest to it first; [offset] skips some. */
    private fun page(from: Peer, r: GetPaginatedChatMessageRoomRequest): GetPaginatedChatMessageRoomResponse {
        val all = messages.filter { m ->
            visible(m, from) && (r.filters?.pinned != true || m.pinned) && r.filters?.user.let { u ->
                if (u == null) m.target_user_ids.isEmpty()
                else m.target_user_ids.isNotEmpty() && (m.user_id == u || u in m.target_user_ids)
            }
        }
        val ts = if (r.last_timestamp > 0) r.last_timestamp else Long.MAX_VALUE
        val side = if (!r.reversed) all.filter { (it.created_at_ms ?: 0) >= r.last_timestamp }
        else all.filter { (it.created_at_ms ?: 0) <= ts }.reversed()
        val rest = side.drop(r.offset)
        return GetPaginatedChatMessageRoomResponse(rest.take(r.size), rest.size > r.size)
    }

    /** Plugin events 0-8: the active plugins of the room, enabled or disabled for the room or for some
     *  peers, and plugin data relayed; the message id of a push names the peer that caused it. */
    private suspend fun plugin(from: Peer, event: Int, p: ByteString): Any {
        val pluginId = AddPluginRequest.ADAPTER.decode(p).plugin_id
        val slug = event - Ev.PLUGIN
        val to = if (slug in listOf(3, 4, 8)) EnablePluginForPeersRequest.ADAPTER.decode(p).peer_ids.let { ids ->
            joined.filter { it.id in ids }
        } else joined
        val msg: Message<*, *> = when (slug) {
            0 -> return EnablePluginsResponse(plugins.map { EnablePluginResponse(it.key, it.value) })
            1, 2, 4 -> EnablePluginResponse(pluginId, from.id).also { if (slug != 4) plugins[pluginId] = from.id }
            3, 5, 6 -> DisablePluginResponse(pluginId, from.id).also { if (slug != 3) plugins.remove(pluginId) }
            7 -> PluginEventResponse(pluginId, PluginEventToRoomRequest.ADAPTER.decode(p).plugin_data)
            else -> PluginEventResponse(pluginId, PluginEventToPeersRequest.ADAPTER.decode(p).plugin_data)
        }
        push(to - from, event, msg, from.id)
        return if (slug >= 7) NO_REPLY else msg
    }

    /** Store changes go to every joined peer; the message id carries the changer's peer id. */
    private suspend fun storeReply(from: Peer, event: Int, mid: String?, response: PluginStoreResponse): Any {
        push(joined - from, event, response, mid ?: from.id)
        return response
    }

    private fun dump() = ConnectedMeetingDump(id, title, joined.map {
        ConnectedMeetingPeer(it.id, it.claims.customParticipantId ?: it.userId, it.claims.preset, it.name, it.picture)
    })

    private suspend fun createRooms(from: Peer, r: CreateConnectedRoomsRequest): CreateConnectedRoomsResponse {
        requireHost(from)
        val root = parent ?: this
        val created = r.payloads.map { payload ->
            server.meeting(root.next(root.id)).also { it.title = payload.title; it.parent = root; root.children += it }
        }
        val response = CreateConnectedRoomsResponse(created.map { CreateRoomResponsePayload(it.id, it.title) })
        push(joined, 26, response)
        return response
    }

    private suspend fun disableRooms(from: Peer, r: DisableConnectedRoomsRequest): DisableConnectedRoomsResponse {
        requireHost(from)
        val root = parent ?: this
        val gone = root.children.filter { c -> r.payloads.any { it.id == c.id } }
        root.children -= gone.toSet()
        gone.forEach { server.meetings.remove(it.id) }
        val response = DisableConnectedRoomsResponse(gone.map { socket.room.DisableRoomPayload(it.id) })
        push(joined, 27, response)
        return response
    }

    /** Each peer moved gets TransferPeer with its own token re-addressed to the destination meeting
     *  (and preset, if one is given); once it is in, the hosts of the source and the host who asked are told MovedPeer. */
    private suspend fun movePeers(from: Peer, r: MovePeersBetweenRoomsRequest): Any? {
        requireHost(from)
        val source = server.meetings[r.source_meeting_id] ?: this
        for (move in r.participants) {
            val peer = source.peers.values.firstOrNull { it.id == move.id || it.userId == move.id } ?: continue
            val token = readdress(peer.token, r.destination_meeting_id, move.preset_id)
            peer.send(24, null, TransferPeer(r.destination_meeting_id, token).encodeByteString())
            server.meeting(r.destination_meeting_id).movedNotices.put(peer.userId, (source.hosts + from).toSet())
        }
        return null
    }

    private fun readdress(token: String, meetingId: String, preset: String?): String {
        val parts = token.split(".")
        val payload = Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1].trimEnd('=')))).jsonObject +
            listOfNotNull("meetingId" to JsonPrimitive(meetingId), preset?.let { "preset" to JsonPrimitive(it) })
        val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(
            kotlinx.serialization.json.JsonObject(payload).toString().toByteArray())
        return listOf(parts[0], encoded, parts[2]).joinToString(".")
    }
}
