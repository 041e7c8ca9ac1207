/*
 * Sealed room events: a peer joins with full info, or leaves by ID.
 */
package com.mireto.realtimekit.socket.handlers

sealed interface RoomStateSocketEvent {
  data class JoinRoom(val peerInfo: RoomPeerInfo) : RoomStateSocketEvent
  data class LeaveRoom(val peerId: String) : RoomStateSocketEvent
}
