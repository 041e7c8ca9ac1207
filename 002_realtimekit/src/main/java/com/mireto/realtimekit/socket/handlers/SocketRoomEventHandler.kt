/*
 * Turns room-level socket traffic into app models: peer join and leave pushes become a Flow, and
 * request/response calls fetch stage state and peer info. Kick commands are sent without waiting
 * for a reply. Payloads are protobuf bytes, encoded and decoded through the generated ADAPTER
 * objects. Read paths turn a null response or a decode failure into null, an empty list or a
 * dropped event rather than throwing. The companion extensions map protocol types to
 * RoomStageState, RoomPeerInfo and StageStatus.
 */
package com.mireto.realtimekit.socket.handlers

import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.socket.socketservice.RoomSocketEvent
import com.mireto.realtimekit.socket.socketservice.SocketService
import com.mireto.realtimekit.socket.socketservice.SocketServiceEventListener
import com.mireto.realtimekit.stage.StageStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import media.edge.KickAllPeersRequest
import socket.room.GetPeerInfoRequest
import socket.room.GetRoomStageStateResponse
import socket.room.Peer
import socket.room.PeerFlags
import socket.room.PeerInfoResponse
import socket.room.RemoveParticipantsRequest
import socket.room.RoomPeersInfoResponse
import socket.room.StageType

class SocketRoomEventHandler(
    private val socketService: SocketService
) : RoomSocketHandler {
    /**
     * Each collection builds its own listener and subscription, so two collectors register two
     * listeners and each receives every event.
     */
    override fun getRoomEvents(): Flow<RoomStateSocketEvent> {
        // flowOn(Dispatchers.Default) moves the producer block here, including the subscribe call,
        // off the collector's dispatcher.
        return callbackFlow {
            val socketServiceEventListener = object : SocketServiceEventListener {
                override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                    // The listener callback is not a suspend function, so the handler emits with
                    // trySend into this collector's ProducerScope; the send result is not checked.
                    handleRoomSocketEvent(event, payload, this@callbackFlow)
                }
            }
            subscribeRoomSocketEvents(socketServiceEventListener)
            // callbackFlow throws if the block returns without awaitClose; here it also keeps the
            // subscription alive until the collector cancels, then removes the listener.
            awaitClose {
                unsubscribeRoomSocketEvents(socketServiceEventListener)
            }
        }.flowOn(Dispatchers.Default)
    }

    /**
     * Sends no payload and returns null both when the socket returns nothing and when the bytes
     * fail to decode.
     */
    override suspend fun getRoomStageState(): RoomStageState? {
        val event = RoomSocketEvent.GET_ROOM_STAGE_STATE.id
        val response = socketService.request(event, null)
        if (response == null) {
            RtkLogger.warn("RoomSocketHandler::getRoomStageState::socket response is null")
            return null
        }
        // Catching every exception keeps a malformed response from escaping the suspend call; the
        // warning below is the only trace.
        val getRoomStageStateResponse = try {
            GetRoomStageStateResponse.ADAPTER.decode(response)
        } catch (e: Exception) {
            null
        }
        if (getRoomStageStateResponse == null) {
            RtkLogger.warn("RoomSocketHandler::getRoomStageState::failed to decode GetRoomStageStateResponse")
            return null
        }
        return getRoomStageStateResponse.toRoomStageState()
    }

    /**
     * Decoding is shared with the JOIN_ROOM push path through parsePeerInfoResponse, so both yield
     * identical RoomPeerInfo values.
     */
    override suspend fun getPeerInfo(peerId: String): RoomPeerInfo? {
        val getPeerInfoRequest = GetPeerInfoRequest(
            peer_id = peerId
        )
        val event = RoomSocketEvent.GET_PEER_INFO.id
        val payload = GetPeerInfoRequest.ADAPTER.encode(getPeerInfoRequest)
        val response = socketService.request(event, payload)
        if (response == null) {
            RtkLogger.warn("RoomSocketHandler::getPeerInfo::socket response is null")
            return null
        }
        return parsePeerInfoResponse(response)
    }

    /**
     * A failed request and a room with no peers both yield an empty list, so callers cannot tell
     * them apart.
     */
    override suspend fun getRoomPeersInfo(): List<RoomPeerInfo> {
        val event = RoomSocketEvent.GET_ROOM_PEERS_INFO.id
        val response = socketService.request(event, null)
        if (response == null) {
            RtkLogger.warn("RoomSocketHandler::getRoomPeersInfo::socket response is null")
            return emptyList()
        }
        val roomPeersInfoResponse = try {
            RoomPeersInfoResponse.ADAPTER.decode(response)
        } catch (e: Exception) {
            null
        }
        if (roomPeersInfoResponse == null) {
            RtkLogger.warn("RoomSocketHandler::getRoomPeersInfo::failed to decode RoomPeersInfoResponse")
            return emptyList()
        }
        return roomPeersInfoResponse.peers.map { peer ->
            peer.toRoomPeerInfo()
        }
    }

    /**
     * The single id is wrapped in a list because the request carries many peers; send returns no
     * response, so nothing confirms the removal.
     */
    override suspend fun kickPeer(peerId: String) {
        val removeParticipantsRequest = RemoveParticipantsRequest(
            peers = listOf(peerId)
        )
        val event = RoomSocketEvent.KICK.id
        val payload = RemoveParticipantsRequest.ADAPTER.encode(removeParticipantsRequest)
        socketService.send(event, payload)
    }

    override suspend fun kickAll() {
        // can_kick_privileged is always true here, so the request asks to remove privileged peers
        // as well.
        val request = KickAllPeersRequest(can_kick_privileged = true)
        socketService.send(RoomSocketEvent.KICK_ALL.id, request.encode())
    }

    /**
     * The same two event ids must stay listed here and in unsubscribeRoomSocketEvents, or a
     * listener would stay registered after the flow closes.
     */
    private fun subscribeRoomSocketEvents(socketServiceEventListener: SocketServiceEventListener) {
        socketService.subscribe(RoomSocketEvent.JOIN_ROOM.id, socketServiceEventListener)
        socketService.subscribe(RoomSocketEvent.LEAVE_ROOM.id, socketServiceEventListener)
    }

    private fun unsubscribeRoomSocketEvents(socketServiceEventListener: SocketServiceEventListener) {
        socketService.unsubscribe(RoomSocketEvent.JOIN_ROOM.id, socketServiceEventListener)
        socketService.unsubscribe(RoomSocketEvent.LEAVE_ROOM.id, socketServiceEventListener)
    }

    private fun handleRoomSocketEvent(
        event: Int,
        payload: ByteArray?,
        roomEventsFlow: ProducerScope<RoomStateSocketEvent>,
    ) {
        // Any event id other than JOIN_ROOM or LEAVE_ROOM falls through and emits nothing.
        when (event) {
            RoomSocketEvent.JOIN_ROOM.id -> {
                if (payload == null) {
                    return
                }
                val roomPeerInfo = parsePeerInfoResponse(payload)
                if (roomPeerInfo == null) {
                    return
                }
                roomEventsFlow.trySend(
                    RoomStateSocketEvent.JoinRoom(roomPeerInfo)
                )
            }

            // Only peer_id is needed, so the Peer is read straight from the decoded response
            // instead of being mapped through toRoomPeerInfo.
            RoomSocketEvent.LEAVE_ROOM.id -> {
                if (payload == null) {
                    return
                }
                val peer = try {
                    PeerInfoResponse.ADAPTER.decode(payload).peer
                } catch (e: Exception) {
                    RtkLogger.warn("RoomSocketHandler::handleRoomSocketEvent::failed to decode Peer")
                    return
                }
                if (peer == null) {
                    return
                }
                roomEventsFlow.trySend(
                    RoomStateSocketEvent.LeaveRoom(peer.peer_id)
                )
            }
        }
    }

    /**
     * Fails at two stages, undecodable bytes and a response whose peer field is absent; each logs
     * a warning and returns null.
     */
    private fun parsePeerInfoResponse(socketPayload: ByteArray): RoomPeerInfo? {
        val peerInfoResponse = try {
            PeerInfoResponse.ADAPTER.decode(socketPayload)
        } catch (e: Exception) {
            null
        }
        if (peerInfoResponse == null) {
            RtkLogger.warn("RoomSocketHandler::parsePeerInfoResponse::failed to decode PeerInfoResponse")
            return null
        }
        val peer = peerInfoResponse.peer
        if (peer == null) {
            RtkLogger.warn("RoomSocketHandler::parsePeerInfoResponse::received peer is null")
            return null
        }
        return peer.toRoomPeerInfo()
    }

    companion object {
        /**
         * Converting to sets removes duplicates and order: on_stage_peers ["a", "a", "b"] becomes
         * {"a", "b"}.
         */
        internal fun GetRoomStageStateResponse.toRoomStageState(): RoomStageState {
            return RoomStageState(
                onStagePeerIds = on_stage_peers.toSet(),
                approvedStagePeerIds = approved_stage_peers.toSet(),
                requestStagePeerIds = requested_stage_peers.toSet(),
            )
        }

        /**
         * stage_type and flags may be null; presetName comes from flags, so a peer without flags
         * gets a null presetName even when preset_id is set.
         */
        internal fun Peer.toRoomPeerInfo(): RoomPeerInfo {
            return RoomPeerInfo(
                peerId = peer_id,
                userId = user_id,
                displayName = display_name,
                stageStatus = stage_type?.toRtkStageStatus(),
                customParticipantId = custom_participant_id,
                presetId = preset_id,
                presetName = flags?.preset_name,
                displayPictureUrl = display_picture_url,
                waitlisted = waitlisted,
                flags = flags?.toRoomPeerFlags(),
            )
        }

        internal fun PeerFlags.toRoomPeerFlags(): RoomPeerInfo.PeerFlags {
            // Arguments are positional, so their order must match the RoomPeerInfo.PeerFlags
            // constructor.
            return RoomPeerInfo.PeerFlags(recorder_type, hidden_participant)
        }

        /**
         * Any StageType other than the three matched here maps to OFF_STAGE.
         */
        internal fun StageType.toRtkStageStatus(): StageStatus {
            return when (this) {
                StageType.STAGE_TYPE_ON_STAGE -> {
                    StageStatus.ON_STAGE
                }

                StageType.STAGE_TYPE_APPROVED_STAGE -> {
                    StageStatus.ACCEPTED_TO_JOIN_STAGE
                }

                StageType.STAGE_TYPE_REQUESTED_STAGE -> {
                    StageStatus.REQUESTED_TO_JOIN_STAGE
                }

                else -> StageStatus.OFF_STAGE
            }
        }
    }
}
