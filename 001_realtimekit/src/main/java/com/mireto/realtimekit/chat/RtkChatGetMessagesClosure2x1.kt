/*
 * Binds a get-messages callback to an already computed result, holding either messages or a
 * string, as a suspend function of a coroutine scope.
 */
package com.mireto.realtimekit.chat

import com.mireto.realtimekit.chat.models.GetMessagesResult
import com.mireto.realtimekit.utils.Result
import kotlinx.coroutines.CoroutineScope

internal class RtkChatGetMessagesClosure2x1(
    private val onResult: (Result<GetMessagesResult, String>) -> Unit,
    private val result: Result<GetMessagesResult, String>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is unused, and each call hands over the same stored result.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        onResult(result)
    }
}
