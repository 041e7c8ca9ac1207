/*
 * Binds a public-messages callback to an already computed result, holding either a fetch result or
 * a string, as a suspend function of a coroutine scope.
 */
package com.mireto.realtimekit.chat

import com.mireto.realtimekit.chat.models.FetchMessagesResult
import com.mireto.realtimekit.utils.Result
import kotlinx.coroutines.CoroutineScope

internal class RtkChatFetchPublicMessagesClosure1x1(
    private val onResult: (Result<FetchMessagesResult, String>) -> Unit,
    private val result: Result<FetchMessagesResult, String>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is unused, and each call hands over the same stored result.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        onResult(result)
    }
}
