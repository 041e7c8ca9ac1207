package com.mireto.realtimekit.controllers

import kotlinx.coroutines.CoroutineScope

/** Reports a completed init to the caller's success callback, if one was given. */
internal class ControllerInitInternalClosure3(
  private val onMeetingInitialized: (() -> Unit)?,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // A null callback means the caller asked for no notice, so nothing runs.
    onMeetingInitialized?.invoke()
  }
}
