/*
 * Stores a finished create-meetings result and, when run as a suspend function on a scope, hands
 * that result unchanged to the callback.
 */
package com.mireto.realtimekit.connectedmeetings

import com.mireto.realtimekit.utils.Result
import kotlinx.coroutines.CoroutineScope

internal class RtkConnectedMeetingsCreateMeetingsClosure1x1(
    private val onResult: (Result<List<RtkConnectedMeeting>, ConnectedMeetingsError>) -> Unit,
    private val result: Result<List<RtkConnectedMeeting>, ConnectedMeetingsError>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The scope argument is unused, and the callback runs inside whichever coroutine invokes
        // this closure.
        onResult(result)
    }
}
