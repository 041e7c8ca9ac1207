package com.mireto.realtimekit.controllers

import kotlinx.coroutines.CoroutineScope

/** Reports a joined room to the caller's success callback. */
internal class ControllerJoinRoomInternalClosure2x1x1(
  private val onRoomJoined: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Unlike the init callbacks, this one is non-null, so it always runs.
    onRoomJoined()
  }
}
