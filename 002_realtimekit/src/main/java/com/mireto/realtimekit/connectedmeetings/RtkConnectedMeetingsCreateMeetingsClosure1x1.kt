/*
 * Stores a finished create-meetings result and, when run as a suspending function of a coroutine
 * scope, hands it unchanged to the callback.
 */
package com.mireto.realtimekit.connectedmeetings

import com.mireto.realtimekit.utils.Result
import kotlinx.coroutines.CoroutineScope

internal class RtkConnectedMeetingsCreateMeetingsClosure1x1(
  private val onResult: (Result<List<RtkConnectedMeeting>, ConnectedMeetingsError>) -> Unit,
  private val result: Result<List<RtkConnectedMeeting>, ConnectedMeetingsError>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The scope argument is not used here.
    onResult(result)
  }
}
