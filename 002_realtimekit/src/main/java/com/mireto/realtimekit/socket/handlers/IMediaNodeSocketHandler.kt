/*
 * Declares the suspending contract for talking to the media node over the socket. It covers
 * registering one listener for each broadcast event, joining a room through joinRoom and
 * completeJoinRoom, and sending messages either to the room or to a list of peer ids.
 */
package com.mireto.realtimekit.socket.handlers

import com.mireto.realtimekit.socket.socketservice.SocketServiceEventListener
import kotlinx.serialization.json.JsonObject
import media.edge.PeerJoinCompleteResponse

interface IMediaNodeSocketHandler {

    /**
     * All ten listeners are required and have no defaults, so a caller must pass a handler for
     * each broadcast kind even if it ignores that event.
     */
    fun subscribeToBroadcasts(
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
    )

    /**
     * Callers may omit roomUuid and preJoined, which defaults to false, but must always pass
     * displayName.
     */
    suspend fun joinRoom(roomUuid: String = "", displayName: String, preJoined: Boolean = false)
    /**
     * The result is nullable, so callers must handle the case where no completion response is
     * returned.
     */
    suspend fun completeJoinRoom(): PeerJoinCompleteResponse?
    suspend fun broadcastMessage(type: String, payload: JsonObject)

    /**
     * Takes the same type and payload as broadcastMessage, plus the ids of the target peers.
     */
    suspend fun broadcastMessageToPeers(type: String, peerIds: List<String>, payload: JsonObject)

}
