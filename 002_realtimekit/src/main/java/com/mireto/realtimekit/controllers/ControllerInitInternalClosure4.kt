package com.mireto.realtimekit.controllers

import com.mireto.realtimekit.errors.MeetingError
import kotlinx.coroutines.CoroutineScope

/** Reports the error that init returned to the caller's failure callback, if one was given. */
internal class ControllerInitInternalClosure4(
  private val onMeetingInitFailed: ((MeetingError) -> Unit)?,
  private val meetingError: MeetingError,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Passes on the error init returned unchanged; a null callback makes this a no-op.
    onMeetingInitFailed?.invoke(meetingError)
  }
}
