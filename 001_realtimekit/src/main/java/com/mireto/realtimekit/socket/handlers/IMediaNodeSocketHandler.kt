/*
 * Declares the internal contract for a media node socket handler: joining a room through two
 * suspending calls, registering one listener per kind of server broadcast, and sending typed JSON
 * messages to everyone, to chosen peers or to chosen meetings.
 */
package com.mireto.realtimekit.socket.handlers

import com.mireto.realtimekit.socket.socketservice.SocketServiceEventListener
import kotlinx.serialization.json.JsonObject
import media.edge.PeerJoinCompleteResponse

internal interface IMediaNodeSocketHandler {
  /**
   * preJoined defaults to false, so a caller passing only displayName gets that value.
   */
  suspend fun joinRoom(
    displayName: String,
    preJoined: Boolean = false,
  )

  /**
   * The response is nullable, so callers must handle a null result.
   */
  suspend fun completeJoinRoom(): PeerJoinCompleteResponse?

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
    onMediaRoomTerminationBroadcast: SocketServiceEventListener,
  )

  /**
   * The three send methods share a type string and JsonObject payload; the other two add a list of
   * peer or meeting ids to target.
   */
  suspend fun broadcastMessage(
    type: String,
    payload: JsonObject,
  )

  suspend fun broadcastMessageToPeers(
    type: String,
    peerIds: List<String>,
    payload: JsonObject,
  )

  suspend fun broadcastMessageToMeetings(
    type: String,
    meetingIds: List<String>,
    payload: JsonObject,
  )
}
