/*
 * When run as a suspending function of a coroutine scope, reports a stored custom-preset
 * move-participants result to the callback as a nullable error.
 */
package com.mireto.realtimekit.connectedmeetings

import com.mireto.realtimekit.utils.Result
import kotlinx.coroutines.CoroutineScope

internal class RtkConnectedMeetingsMoveParticipantsWithCustomPresetClosure1x1(
  private val result: Result<Unit, ConnectedMeetingsError>,
  private val onResult: (ConnectedMeetingsError?) -> Unit,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // A Success maps to null, and a Failure passes on the error it carries.
    when (result) {
      is Result.Success -> onResult(null)
      is Result.Failure -> onResult(result.value)
    }
  }
}
