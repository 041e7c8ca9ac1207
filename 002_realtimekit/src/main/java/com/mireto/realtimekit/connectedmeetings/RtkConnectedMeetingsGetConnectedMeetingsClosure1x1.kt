/*
 * Stores a finished connected-meetings lookup result and, when run as a suspending function of a
 * coroutine scope, hands it unchanged to the callback.
 */
package com.mireto.realtimekit.connectedmeetings

import com.mireto.realtimekit.utils.Result
import kotlinx.coroutines.CoroutineScope

internal class RtkConnectedMeetingsGetConnectedMeetingsClosure1x1(
  private val onResult: (Result<ConnectedMeetingsDump, ConnectedMeetingsError>) -> Unit,
  private val result: Result<ConnectedMeetingsDump, ConnectedMeetingsError>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The scope argument is not used here.
    onResult(result)
  }
}
