/*
 * Binds an edit callback to one fixed, nullable error as a suspend function of a coroutine scope.
 */
package com.mireto.realtimekit.chat

import kotlinx.coroutines.CoroutineScope

internal class RtkChatEditFileMessageClosure1x1(
    private val onResult: (ChatEditError?) -> Unit,
    private val error: ChatEditError?,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Ignores the scope and passes on the stored error.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        onResult(error)
    }
}
