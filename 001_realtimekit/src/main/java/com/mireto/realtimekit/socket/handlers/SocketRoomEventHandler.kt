/*
 * Turns room-level socket traffic into app-facing models: it makes request/response calls for
 * stage state, one peer and all peers, sends one-way kick commands, and exposes JOIN_ROOM and
 * LEAVE_ROOM pushes as a flow. Payloads are encoded and decoded through protobuf ADAPTER objects,
 * and the companion extensions map the decoded messages onto RoomStageState, RoomPeerInfo and
 * StageStatus. getRoomEvents holds the socket subscriptions only while its flow is being
 * collected. handleRoomSocketEvent writes decoded events into the producer scope it is given, and
 * it shares parsePeerInfoResponse with getPeerInfo. Single-item reads log failures and return
 * null, while getRoomPeersInfo throws.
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
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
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

internal class SocketRoomEventHandler(
    private val socketService: SocketService,
) : RoomSocketHandler {

    companion object {
        /**
         * Each field gets a set built from the response's list, not a number, so duplicate entries
         * collapse: a list holding the same entry twice yields a set of one.
         */
        internal fun GetRoomStageStateResponse.toRoomStageState(): RoomStageState {
            return RoomStageState(
                on_stage_peers_count = on_stage_peers.toSet(),
                approved_stage_peer_count = approved_stage_peers.toSet(),
                requested_stage_peer_count = requested_stage_peers.toSet()
            )
        }

        /**
         * A null stage_type stays null rather than becoming OFF_STAGE. preset_name and peer_flags
         * both come from flags, so a peer with no flags gets null for both.
         */
        internal fun Peer.toRoomPeerInfo(): RoomPeerInfo {
            return RoomPeerInfo(
                peer_id = peer_id,
                user_id = user_id,
                display_name = display_name,
                stage_type = stage_type?.toRtkStageStatus(),
                custom_participant_id = custom_participant_id,
                preset_id = preset_id,
                preset_name = flags?.preset_name,
                display_picture = display_picture_url,
                waitlisted = waitlisted,
                peer_flags = flags?.toRoomPeerFlags()
            )
        }

        internal fun PeerFlags.toRoomPeerFlags(): RoomPeerInfo.PeerFlags {
            return RoomPeerInfo.PeerFlags(
                recorder_type = recorder_type,
                hidden_participant = hidden_participant
            )
        }

        /**
         * Only the three listed stage values map to active statuses, and any other enum value
         * falls through to OFF_STAGE.
         */
        internal fun StageType.toRtkStageStatus(): StageStatus {
            return when (this) {
                StageType.STAGE_TYPE_ON_STAGE -> StageStatus.ON_STAGE
                StageType.STAGE_TYPE_APPROVED_STAGE -> StageStatus.ACCEPTED_TO_JOIN_STAGE
                StageType.STAGE_TYPE_REQUESTED_STAGE -> StageStatus.REQUESTED_TO_JOIN_STAGE
                else -> StageStatus.OFF_STAGE
            }
        }
    }

    /**
     * Each collection builds its own listener and subscribes when collection starts. awaitClose
     * keeps the producer open until the collector cancels, then removes both subscriptions. flowOn
     * moves this producer block onto Dispatchers.Default.
     */
    override fun getRoomEvents(): Flow<RoomStateSocketEvent> {
        return callbackFlow {
            // Forwards join/leave room socket events into this flow
            val socketServiceEventListener =
                SocketRoomEventHandlerRoomEventsSocketServiceEventListenerClosure1x1(this@SocketRoomEventHandler, this)

            subscribeRoomSocketEvents(socketServiceEventListener)

            awaitClose {
                unsubscribeRoomSocketEvents(socketServiceEventListener)
            }
        }.flowOn(Dispatchers.Default)
    }

    /**
     * Returns null both when no response arrives and when it fails to decode, and logs a warning
     * in each case, so callers cannot tell these two cases apart.
     */
    override suspend fun getRoomStageState(): RoomStageState? {
        val socketPayload = socketService.request(
            socketEvent = RoomSocketEvent.GET_ROOM_STAGE_STATE.id,
            payload = null
        )

        if (socketPayload == null) {
            RtkLogger.warn("RoomSocketHandler::getRoomStageState::socket response is null")
            return null
        }

        val payloadResponse = try {
            GetRoomStageStateResponse.ADAPTER.decode(socketPayload)
        } catch (ex: Exception) {
            RtkLogger.warn("RoomSocketHandler::getRoomStageState::failed to decode GetRoomStageStateResponse")
            return null
        }

        return payloadResponse.toRoomStageState()
    }

    /**
     * Only a null response is handled here. Decode failures and a response without a peer become
     * null inside parsePeerInfoResponse.
     */
    override suspend fun getPeerInfo(peerId: String): RoomPeerInfo? {
        val getPeerInfoRequest = GetPeerInfoRequest(peer_id = peerId)

        val socketPayload = socketService.request(
            socketEvent = RoomSocketEvent.GET_PEER_INFO.id,
            payload = GetPeerInfoRequest.ADAPTER.encode(getPeerInfoRequest)
        )

        if (socketPayload == null) {
            RtkLogger.warn("RoomSocketHandler::getPeerInfo::socket response is null")
            return null
        }

        return parsePeerInfoResponse(socketPayload)
    }

    /**
     * Unlike the single-peer calls, this one throws IllegalStateException on a null response (via
     * error) and on a decode failure, with the cause attached, so callers must catch it. An empty
     * peers list maps to an empty list.
     */
    override suspend fun getRoomPeersInfo(): List<RoomPeerInfo> {
        val socketPayload = socketService.request(
            socketEvent = RoomSocketEvent.GET_ROOM_PEERS_INFO.id,
            payload = null
        ) ?: error("RoomSocketHandler::getRoomPeersInfo::socket response is null")

        val payloadResponse = try {
            RoomPeersInfoResponse.ADAPTER.decode(socketPayload)
        } catch (ex: Exception) {
            throw IllegalStateException("RoomSocketHandler::getRoomPeersInfo::failed to decode RoomPeersInfoResponse", ex)
        }

        return payloadResponse.peers.map { it.toRoomPeerInfo() }
    }

    /**
     * The call is fire-and-forget: send returns nothing to check, and the single id is wrapped in
     * a one-element list.
     */
    override suspend fun kickPeer(peerId: String) {
        val removeParticipantsRequest = RemoveParticipantsRequest(
            peer_ids = listOf(peerId)
        )

        socketService.send(
            socketEvent = RoomSocketEvent.KICK.id,
            payload = RemoveParticipantsRequest.ADAPTER.encode(removeParticipantsRequest)
        )
    }

    override suspend fun kickAll() {
        // request.encode() serialises through the same generated adapter used elsewhere.
        val request = KickAllPeersRequest(can_kick_privileged = true)
        socketService.send(RoomSocketEvent.KICK_ALL.id, request.encode())
    }

    /**
     * The same listener instance receives both event ids, so it must tell them apart by id, as
     * handleRoomSocketEvent does.
     */
    private fun subscribeRoomSocketEvents(
        socketServiceEventListener: SocketServiceEventListener
    ) {
        socketService.subscribe(RoomSocketEvent.JOIN_ROOM.id, socketServiceEventListener)
        socketService.subscribe(RoomSocketEvent.LEAVE_ROOM.id, socketServiceEventListener)
    }

    /**
     * This must pass the exact instance that was given to subscribe, or the listener stays
     * registered.
     */
    private fun unsubscribeRoomSocketEvents(
        socketServiceEventListener: SocketServiceEventListener
    ) {
        socketService.unsubscribe(RoomSocketEvent.JOIN_ROOM.id, socketServiceEventListener)
        socketService.unsubscribe(RoomSocketEvent.LEAVE_ROOM.id, socketServiceEventListener)
    }

    /**
     * Any other event id is ignored. A null payload returns silently without a log entry. The
     * result of trySend is discarded, so an event the channel refuses is lost.
     */
    internal fun handleRoomSocketEvent(
        event: Int,
        payload: ByteArray?,
        roomEventsFlow: ProducerScope<RoomStateSocketEvent>
    ) {
        when (event) {
            RoomSocketEvent.JOIN_ROOM.id -> {
                // A join needs the full peer mapping, so it reuses the same parser as getPeerInfo,
                // which logs on failure.
                val peerInfo = parsePeerInfoResponse(payload ?: return) ?: return
                roomEventsFlow.trySend(RoomStateSocketEvent.JoinRoom(peerInfo))
            }

            RoomSocketEvent.LEAVE_ROOM.id -> {
                // A leave only needs peer_id, so the peer is decoded without mapping. A decode
                // failure is logged, but a missing peer is skipped silently.
                val peer = try {
                    PeerInfoResponse.ADAPTER.decode(payload ?: return).peer
                } catch (ex: Exception) {
                    RtkLogger.warn("RoomSocketHandler::handleRoomSocketEvent::failed to decode Peer")
                    return
                }

                peer ?: return
                roomEventsFlow.trySend(RoomStateSocketEvent.LeaveRoom(peer.peer_id))
            }

            else -> Unit
        }
    }

    /**
     * Two separate null outcomes, an undecodable payload and a response without a peer, each log
     * their own warning.
     */
    private fun parsePeerInfoResponse(socketPayload: ByteArray): RoomPeerInfo? {
        val payloadResponse = try {
            PeerInfoResponse.ADAPTER.decode(socketPayload)
        } catch (ex: Exception) {
            RtkLogger.warn("RoomSocketHandler::parsePeerInfoResponse::failed to decode PeerInfoResponse")
            return null
        }

        val receivedPeerInfo = payloadResponse.peer

        if (receivedPeerInfo == null) {
            RtkLogger.warn("RoomSocketHandler::parsePeerInfoResponse::received peer is null")
            return null
        }

        return receivedPeerInfo.toRoomPeerInfo()
    }
}
