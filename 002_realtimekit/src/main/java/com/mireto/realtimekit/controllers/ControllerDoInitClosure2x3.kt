package com.mireto.realtimekit.controllers

import com.mireto.realtimekit.internal.sockrates.WebSocketConnectionState
import com.mireto.realtimekit.socket.socketservice.SocketServiceConnectionStateListener

/** Mirrors each socket state into the flow that joinRoomInternal waits on. */
internal class ControllerDoInitClosure2x3(
  private val controller: Controller,
) : SocketServiceConnectionStateListener {
  override fun onConnectionStateChanged(newState: WebSocketConnectionState) {
    // Called on every change, and the flow keeps only the latest state.
    controller.sockratesSocketServiceConnectionState.value = newState
  }
}
