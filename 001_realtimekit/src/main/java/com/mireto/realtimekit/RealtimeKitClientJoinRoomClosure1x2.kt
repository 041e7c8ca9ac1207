/*
 * Wraps a caught join exception in a suspend block; when run, the block passes JoinRoomFailed with
 * that exception's message, possibly null.
 */
package com.mireto.realtimekit

import com.mireto.realtimekit.errors.MeetingError
import kotlinx.coroutines.CoroutineScope

/** Reports a failed room join to [onFailure]. */
internal class RealtimeKitClientJoinRoomClosure1x2(
  private val onFailure: (MeetingError) -> Unit,
  private val e: Exception,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    onFailure(MeetingError.JoinRoomFailed(e.message))
  }
}
