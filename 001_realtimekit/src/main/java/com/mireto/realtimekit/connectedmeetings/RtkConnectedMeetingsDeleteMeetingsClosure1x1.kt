/*
 * Stores a finished delete result and, when run as a suspend function on a scope, reduces it to a
 * nullable error for the callback.
 */
package com.mireto.realtimekit.connectedmeetings

import com.mireto.realtimekit.utils.Result
import kotlinx.coroutines.CoroutineScope

internal class RtkConnectedMeetingsDeleteMeetingsClosure1x1(
    private val result: Result<Unit, ConnectedMeetingsError>,
    private val onResult: (ConnectedMeetingsError?) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A Success becomes null and a Failure becomes its error value, so the callback treats
        // null as meaning the deletion succeeded.
        when (result) {
            is Result.Success -> onResult(null)
            is Result.Failure -> onResult(result.value)
        }
    }
}
