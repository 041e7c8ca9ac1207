package com.mireto.realtimekit.controllers

import com.mireto.realtimekit.errors.MeetingError
import kotlinx.coroutines.CoroutineScope

/** Reports an init that threw as UnknownError, the same error the init-failed event carries. */
internal class ControllerInitInternalClosure5(
  private val onMeetingInitFailed: ((MeetingError) -> Unit)?,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // A fresh UnknownError is built here; the thrown cause never reaches this callback.
    onMeetingInitFailed?.invoke(MeetingError.UnknownError())
  }
}
