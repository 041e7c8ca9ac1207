package com.mireto.realtimekit.controllers

import com.mireto.realtimekit.errors.MeetingError
import kotlinx.coroutines.CoroutineScope

/** Reports the room controller's join error to the caller's failure callback. */
internal class ControllerJoinRoomInternalClosure3x1x1(
  private val onRoomJoinFailed: (MeetingError) -> Unit,
  private val meetingError: MeetingError,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Hands on the room controller's own error unwrapped; the callback is required, not optional.
    onRoomJoinFailed(meetingError)
  }
}
