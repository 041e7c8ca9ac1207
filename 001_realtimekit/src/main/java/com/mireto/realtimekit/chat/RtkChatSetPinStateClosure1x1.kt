package com.mireto.realtimekit.chat

import com.mireto.realtimekit.utils.Result
import kotlinx.coroutines.CoroutineScope

// Passes the outcome of a pin update to the caller; null means it succeeded.
internal class RtkChatSetPinStateClosure1x1(
    private val result: Result<Unit, ChatPinError>,
    private val onResult: (ChatPinError?) -> Unit,
) : suspend (CoroutineScope) -> Unit {

    /**
     * The scope argument is never used; the closure only forwards the stored result to the
     * callback.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        when (result) {
            is Result.Success -> handleSuccess()
            is Result.Failure -> handleFailure(result.value)
        }
    }

    private fun handleSuccess() {
        onResult(null)
    }

    /**
     * Failure passes the error through unchanged, so the callback sees null only on success.
     */
    private fun handleFailure(error: ChatPinError) {
        onResult(error)
    }
}
