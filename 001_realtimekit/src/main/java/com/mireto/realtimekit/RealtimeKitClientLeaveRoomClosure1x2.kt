/*
 * Defers reporting of a caught leave exception: when invoked, it maps the exception to the generic
 * UnknownError with its message, not a leave-specific type.
 */
package com.mireto.realtimekit

import com.mireto.realtimekit.errors.MeetingError
import kotlinx.coroutines.CoroutineScope

/** Reports a failed room leave to [onFailure]. */
internal class RealtimeKitClientLeaveRoomClosure1x2(
  private val onFailure: (MeetingError) -> Unit,
  private val e: Exception,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    onFailure(MeetingError.UnknownError(e.message))
  }
}
