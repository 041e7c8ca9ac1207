/*
 * Wraps the media-node socket signalling: it registers broadcast listeners, sends the two join
 * requests and sends JSON broadcast messages. Each outgoing action builds a protobuf message,
 * encodes it with that message type's ADAPTER and hands the bytes to the shared SocketService
 * under an event id. Most ids come from MediaSocketEventIdProvider; the room-level broadcast
 * events use fixed RoomSocketEvent ids. Every outgoing method catches any Exception and only logs
 * it, so callers never see a failure. Only completeJoinRoom signals failure, by returning null.
 */
package com.mireto.realtimekit.socket.handlers

import com.mireto.realtimekit.meta.MetaController
import com.mireto.realtimekit.network.IApiClient
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.socket.socketservice.MediaSocketEvent
import com.mireto.realtimekit.socket.socketservice.MediaSocketEventIdProvider
import com.mireto.realtimekit.socket.socketservice.RoomSocketEvent
import com.mireto.realtimekit.socket.socketservice.SocketService
import com.mireto.realtimekit.socket.socketservice.SocketServiceEventListener
import com.mireto.realtimekit.utils.JsonUtils.encodeToByteString
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import media.edge.PeerJoinCompleteRequest
import media.edge.PeerJoinCompleteResponse
import media.edge.PeerJoinRequest
import socket.room.BroadcastMessage
import socket.room.BroadcastType

/**
 * Handles the socket signalling of actions and broadcasts with the MediaNode
 */
internal class MediaNodeSocketHandler(
    private val socketService: SocketService,
    private val mediaSocketEventIdProvider: MediaSocketEventIdProvider,
    private val json : Json,
    private val metaController: MetaController,
    private val apiClient: IApiClient
) : IMediaNodeSocketHandler {
    /**
     * Holds the log prefix that every RtkLogger message in this class starts with.
     */
    companion object {
        private const val TAG = "MediaNodeSocketHandler"
    }

    /**
     * Pairs each caller-supplied listener with one event id on the socket service, so incoming
     * broadcasts reach the matching callback. Ten subscriptions are made: nine use ids resolved
     * through mediaSocketEventIdProvider, and the plain broadcast message uses the fixed
     * RoomSocketEvent id.
     */
    override fun subscribeToBroadcasts(
        onPeerJoinedBroadcast: SocketServiceEventListener,
        onPeerProducerCreateBroadcast: SocketServiceEventListener,
        onPeerProducerToggleBroadcast: SocketServiceEventListener,
        onSelectedPeer: SocketServiceEventListener,
        onSelectedPeerDiff: SocketServiceEventListener,
        onPeerLeaveBroadcast: SocketServiceEventListener,
        onPeerProducerCloseBroadcast: SocketServiceEventListener,
        onGlobalPeerPinBroadcast: SocketServiceEventListener,
        onBroadcastMessage: SocketServiceEventListener,
        onMediaRoomTerminationBroadcast: SocketServiceEventListener
    ) {
        // Scopes the calls below to socketService, so each bare subscribe call registers on that
        // service.
        with(socketService) {
            subscribe(
                mediaSocketEventIdProvider.getId(MediaSocketEvent.PEER_JOINED_BROADCAST),
                onPeerJoinedBroadcast
            )
            subscribe(
                mediaSocketEventIdProvider.getId(MediaSocketEvent.PEER_PRODUCER_CREATE_BROADCAST),
                onPeerProducerCreateBroadcast
            )
            subscribe(
                mediaSocketEventIdProvider.getId(MediaSocketEvent.PEER_PRODUCER_TOGGLE_BROADCAST),
                onPeerProducerToggleBroadcast
            )
            subscribe(
                mediaSocketEventIdProvider.getId(MediaSocketEvent.SELECTED_PEER),
                onSelectedPeer
            )
            subscribe(
                mediaSocketEventIdProvider.getId(MediaSocketEvent.SELECTED_PEER_DIFF),
                onSelectedPeerDiff
            )
            subscribe(
                mediaSocketEventIdProvider.getId(MediaSocketEvent.PEER_LEAVE_BROADCAST),
                onPeerLeaveBroadcast
            )
            subscribe(
                mediaSocketEventIdProvider.getId(MediaSocketEvent.PEER_PRODUCER_CLOSE_BROADCAST),
                onPeerProducerCloseBroadcast
            )
            subscribe(
                mediaSocketEventIdProvider.getId(MediaSocketEvent.GLOBAL_PEER_PIN_BROADCAST),
                onGlobalPeerPinBroadcast
            )
            // Unlike the other subscriptions, this id is not resolved through
            // mediaSocketEventIdProvider, and it is the same event id that broadcastMessage sends
            // on.
            subscribe(
                RoomSocketEvent.BROADCAST_MESSAGE.id,
                onBroadcastMessage
            )
            subscribe(
                mediaSocketEventIdProvider.getId(MediaSocketEvent.MEDIA_ROOM_TERMINATION_BROADCAST),
                onMediaRoomTerminationBroadcast
            )
        }
    }

    /**
     * Sends the join request as a request/response call but ignores the reply, so success here
     * only means the request call returned without throwing.
     */
    override suspend fun joinRoom(displayName: String, preJoined: Boolean) {
        try {
            val joinRoomRequest = PeerJoinRequest(
                peer_name = displayName,
                pre_joined = preJoined,
                token = "",
            )
            // The request is suspending, so the debug log below runs only after
            // socketService.request returns.
            socketService.request(
                event = mediaSocketEventIdProvider.getId(MediaSocketEvent.JOIN_ROOM),
                payload = PeerJoinRequest.ADAPTER.encode(joinRoomRequest)
            )
            RtkLogger.debug("$TAG: joined to socket room")
        } catch (e: Exception) {
            RtkLogger.error("$TAG: Error on join room", e)
        }
    }

    /**
     * Sends an empty PeerJoinCompleteRequest and decodes the reply bytes into a
     * PeerJoinCompleteResponse. The class does not enforce calling joinRoom first.
     */
    override suspend fun completeJoinRoom(): PeerJoinCompleteResponse? {
        return try {
            val joinCompleteRequest = PeerJoinCompleteRequest()
            val response = socketService.request(
                event = mediaSocketEventIdProvider.getId(MediaSocketEvent.SELF_JOIN_COMPLETE),
                payload = PeerJoinCompleteRequest.ADAPTER.encode(joinCompleteRequest)
            )
            // If the request returns null, the !! throws, and the catch below turns that into a
            // null result. A reply that fails to decode is handled the same way.
            PeerJoinCompleteResponse.ADAPTER.decode(response!!)
        } catch (e: Exception) {
            RtkLogger.error("$TAG: Error on complete join room", e)
            null
        }
    }

    /**
     * Sends a JSON payload to the room without waiting for a reply. No destination ids or
     * broadcast type are set, unlike the two targeted variants below.
     */
    override suspend fun broadcastMessage(type: String, payload: JsonObject) {
        try {
            val message = BroadcastMessage(
                type = type,
                payload = json.encodeToByteString(payload),
                timestamp_epoch_ms = Clock.System.now().toEpochMilliseconds()
            )
            socketService.send(
                event = RoomSocketEvent.BROADCAST_MESSAGE.id,
                payload = BroadcastMessage.ADAPTER.encode(message)
            )
        } catch (e: Exception) {
            RtkLogger.error("$TAG: Error on broadcast message", e)
        }
    }

    /**
     * Targets specific peers: the ids go into destination_ids and broadcast_type marks them as
     * peer ids. An empty list is passed through unchanged.
     */
    override suspend fun broadcastMessageToPeers(
        type: String,
        peerIds: List<String>,
        payload: JsonObject
    ) {
        try {
            val message = BroadcastMessage(
                type = type,
                payload = json.encodeToByteString(payload),
                timestamp_epoch_ms = Clock.System.now().toEpochMilliseconds(),
                destination_ids = peerIds,
                broadcast_type = BroadcastType.BROADCAST_TYPE_PEERS
            )
            socketService.send(
                event = RoomSocketEvent.BROADCAST_TO_PEERS.id,
                payload = BroadcastMessage.ADAPTER.encode(message)
            )
        } catch (e: Exception) {
            RtkLogger.error("$TAG: Error on broadcast message to peers", e)
        }
    }

    /**
     * Builds the same message as broadcastMessageToPeers, but the ids are meeting ids and
     * broadcast_type is set to rooms.
     */
    override suspend fun broadcastMessageToMeetings(
        type: String,
        meetingIds: List<String>,
        payload: JsonObject
    ) {
        try {
            val message = BroadcastMessage(
                type = type,
                payload = json.encodeToByteString(payload),
                timestamp_epoch_ms = Clock.System.now().toEpochMilliseconds(),
                destination_ids = meetingIds,
                broadcast_type = BroadcastType.BROADCAST_TYPE_ROOMS
            )
            // This uses the same BROADCAST_TO_PEERS event id as the peer variant, so only
            // broadcast_type in the payload tells the two kinds apart.
            socketService.send(
                event = RoomSocketEvent.BROADCAST_TO_PEERS.id,
                payload = BroadcastMessage.ADAPTER.encode(message)
            )
        } catch (e: Exception) {
            RtkLogger.error("$TAG: Error on broadcast message to meetings", e)
        }
    }
}
