/*
 * Connects the SDK to the media node through the socket service: it registers listeners for media
 * and room broadcast events, runs the join handshake (joinRoom, then completeJoinRoom) and sends
 * room-wide or peer-targeted broadcast messages. Every outgoing payload is a protobuf message
 * encoded with its generated ADAPTER. Media event ids are resolved through
 * mediaSocketEventIdProvider, while room events use fixed RoomSocketEvent ids. Errors from the
 * socket calls are caught and logged rather than thrown, so callers get either a normal return or,
 * from completeJoinRoom, null.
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
 * Holds no state of its own beyond the injected collaborators; json is used only to turn
 * JsonObject payloads into bytes for BroadcastMessage.
 */
internal class MediaNodeSocketHandler(
    private val socketService: SocketService,
    private val mediaSocketEventIdProvider: MediaSocketEventIdProvider,
    private val json: Json,
    private val metaController: MetaController,
    private val apiClient: IApiClient,
) : IMediaNodeSocketHandler {
    /**
     * Subscribes the given listeners to the media node and room broadcast events.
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
        onMediaRoomTerminationBroadcast: SocketServiceEventListener,
    ) {
        socketService.subscribe(
            mediaSocketEventIdProvider.getId(MediaSocketEvent.PEER_JOINED_BROADCAST),
            onPeerJoinedBroadcast,
        )
        socketService.subscribe(
            mediaSocketEventIdProvider.getId(MediaSocketEvent.PEER_PRODUCER_CREATE_BROADCAST),
            onPeerProducerCreateBroadcast,
        )
        socketService.subscribe(
            mediaSocketEventIdProvider.getId(MediaSocketEvent.PEER_PRODUCER_TOGGLE_BROADCAST),
            onPeerProducerToggleBroadcast,
        )
        socketService.subscribe(
            mediaSocketEventIdProvider.getId(MediaSocketEvent.SELECTED_PEER),
            onSelectedPeer,
        )
        socketService.subscribe(
            mediaSocketEventIdProvider.getId(MediaSocketEvent.SELECTED_PEER_DIFF),
            onSelectedPeerDiff,
        )
        socketService.subscribe(
            mediaSocketEventIdProvider.getId(MediaSocketEvent.PEER_LEAVE_BROADCAST),
            onPeerLeaveBroadcast,
        )
        socketService.subscribe(
            mediaSocketEventIdProvider.getId(MediaSocketEvent.PEER_PRODUCER_CLOSE_BROADCAST),
            onPeerProducerCloseBroadcast,
        )
        socketService.subscribe(
            mediaSocketEventIdProvider.getId(MediaSocketEvent.GLOBAL_PEER_PIN_BROADCAST),
            onGlobalPeerPinBroadcast,
        )
        // The generic broadcast message is a room-socket event, so its id comes straight from
        // RoomSocketEvent instead of being resolved through mediaSocketEventIdProvider like the
        // other nine subscriptions.
        socketService.subscribe(
            RoomSocketEvent.BROADCAST_MESSAGE.id,
            onBroadcastMessage,
        )
        socketService.subscribe(
            mediaSocketEventIdProvider.getId(MediaSocketEvent.MEDIA_ROOM_TERMINATION_BROADCAST),
            onMediaRoomTerminationBroadcast,
        )
    }

    /**
     * Function for join peer to webRTC room
     */
    override suspend fun joinRoom(
        roomUuid: String,
        displayName: String,
        preJoined: Boolean,
    ) {
        val peerId = metaController.peerId
        // This lookup runs before the try block, so an exception from it is not caught here and
        // reaches the caller; a null result still sends the request, just with a null location.
        val ipDetails = apiClient.getIpDetails(peerId)
        val request =
            PeerJoinRequest(
                room_uuid = roomUuid,
                display_name = displayName,
                location = ipDetails?.location,
                pre_joined = preJoined,
            )
        try {
            // The reply from request is discarded and failures are only logged, so this method
            // returns normally whether or not the join succeeded.
            socketService.request(
                mediaSocketEventIdProvider.getId(MediaSocketEvent.JOIN_ROOM),
                PeerJoinRequest.ADAPTER.encode(request),
            )
            RtkLogger.debug("$TAG: joined to socket room")
        } catch (ex: Exception) {
            RtkLogger.error("$TAG: Error on join room", ex)
        }
    }

    override suspend fun completeJoinRoom(): PeerJoinCompleteResponse? =
        try {
            // The !! turns a null reply into an exception that the catch below converts to a null
            // return. A null result can therefore mean a failed request, an empty reply or a reply
            // that failed to decode.
            PeerJoinCompleteResponse.ADAPTER.decode(
                socketService.request(
                    mediaSocketEventIdProvider.getId(MediaSocketEvent.SELF_JOIN_COMPLETE),
                    PeerJoinCompleteRequest.ADAPTER.encode(
                        PeerJoinCompleteRequest(),
                    ),
                )!!,
            )
        } catch (ex: Exception) {
            RtkLogger.error(
                "$TAG: Error on complete join room",
                throwable = ex,
            )
            null
        }

    /**
     * Room-wide variant: no peerIds and no broadcastType are set, so those fields keep their
     * protobuf defaults. timeMs is the sender's wall clock in epoch milliseconds, not a server
     * time.
     */
    override suspend fun broadcastMessage(type: String, payload: JsonObject) {
        try {
            val broadcastMessage =
                BroadcastMessage(
                    type = type,
                    payload = json.encodeToByteString(payload),
                    timeMs = Clock.System.now().toEpochMilliseconds(),
                )
            // Uses send rather than request, so no reply is read or decoded. Encoding errors from
            // encodeToByteString are also caught by the same handler.
            socketService.send(
                event = RoomSocketEvent.BROADCAST_MESSAGE.id,
                BroadcastMessage.ADAPTER.encode(broadcastMessage),
            )
        } catch (ex: Exception) {
            RtkLogger.error("$TAG: Error on broadcast message", ex)
        }
    }

    /**
     * Same message shape as broadcastMessage, but it adds the target peerIds, marks the type as
     * BROADCAST_TYPE_PEERS and goes out on the BROADCAST_TO_PEERS event. The peerIds list is
     * passed through as given, including when it is empty.
     */
    override suspend fun broadcastMessageToPeers(
        type: String,
        peerIds: List<String>,
        payload: JsonObject,
    ) {
        try {
            val broadcastMessageToPeers =
                BroadcastMessage(
                    type = type,
                    payload = json.encodeToByteString(payload),
                    timeMs = Clock.System.now().toEpochMilliseconds(),
                    peerIds = peerIds,
                    broadcastType = BroadcastType.BROADCAST_TYPE_PEERS,
                )
            // Sent on BROADCAST_TO_PEERS, not BROADCAST_MESSAGE. Both the event id and the
            // broadcastType field mark this message as addressed to specific peers.
            socketService.send(
                event = RoomSocketEvent.BROADCAST_TO_PEERS.id,
                BroadcastMessage.ADAPTER.encode(broadcastMessageToPeers),
            )
        } catch (ex: Exception) {
            RtkLogger.error("$TAG: Error on broadcast message to peers", ex)
        }
    }

    companion object {
        /**
         * Prefix used in every log message from this handler.
         */
        private const val TAG = "MediaNodeSocketHandler"
    }
}
