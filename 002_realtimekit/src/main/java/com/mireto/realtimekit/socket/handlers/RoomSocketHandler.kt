/*
 * Declares room socket operations: a flow of join and leave events, plus suspending queries and
 * kicks.
 */
package com.mireto.realtimekit.socket.handlers

import kotlinx.coroutines.flow.Flow

// RoomSocketHandler manages room-level events and operations
interface RoomSocketHandler {
  fun getRoomEvents(): Flow<RoomStateSocketEvent>

  /**
   * Nullable, so callers must handle a missing stage state.
   */
  suspend fun getRoomStageState(): RoomStageState?

  suspend fun getPeerInfo(peerId: String): RoomPeerInfo?

  suspend fun getRoomPeersInfo(): List<RoomPeerInfo>?

  suspend fun kickPeer(peerId: String)

  suspend fun kickAll()
}
