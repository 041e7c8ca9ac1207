/*
 * Binds a file send callback to a stored Result and, when invoked, turns that Result into the
 * nullable error form the callback takes.
 */
package com.mireto.realtimekit.chat

import com.mireto.realtimekit.utils.Result
import kotlinx.coroutines.CoroutineScope

internal class RtkChatSendFileMessageClosure1x1(
    private val result: Result<Unit, ChatFileError>,
    private val onResult: (ChatFileError?) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is unused. A success carrying Unit becomes null.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Success reports no error; failure reports its error value
        when (result) {
            is Result.Success -> onResult(null)
            is Result.Failure -> onResult(result.value)
        }
    }
}
