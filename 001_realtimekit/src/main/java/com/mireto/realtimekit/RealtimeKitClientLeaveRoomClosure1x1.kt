package com.mireto.realtimekit

import kotlinx.coroutines.CoroutineScope

/** Reports a successful room leave to [onSuccess]. */
internal class RealtimeKitClientLeaveRoomClosure1x1(
  private val onSuccess: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
  /**
   * Takes no error and only forwards to onSuccess, so the thread it runs on is set by the caller's
   * scope.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    onSuccess()
  }
}
