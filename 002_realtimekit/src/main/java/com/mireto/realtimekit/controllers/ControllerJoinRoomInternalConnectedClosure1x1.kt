package com.mireto.realtimekit.controllers

import com.mireto.realtimekit.internal.sockrates.WebSocketConnectionState

/** Matches the socket state that joinRoomInternal waits for: connected. */
internal class ControllerJoinRoomInternalConnectedClosure1x1 : suspend (WebSocketConnectionState) -> Boolean {
  override suspend fun invoke(state: WebSocketConnectionState): Boolean {
    // Any state other than Connected returns false, so the wait continues.
    return state is WebSocketConnectionState.Connected
  }
}
