/*
 * Stores a finished connected-meetings dump result and, when run as a suspend function on a scope,
 * passes it unchanged to the callback.
 */
package com.mireto.realtimekit.connectedmeetings

import com.mireto.realtimekit.utils.Result
import kotlinx.coroutines.CoroutineScope

internal class RtkConnectedMeetingsGetConnectedMeetingsClosure1x1(
    private val onResult: (Result<ConnectedMeetingsDump, ConnectedMeetingsError>) -> Unit,
    private val result: Result<ConnectedMeetingsDump, ConnectedMeetingsError>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The scope argument is unused, and the callback runs inside whichever coroutine invokes
        // this closure.
        onResult(result)
    }
}
