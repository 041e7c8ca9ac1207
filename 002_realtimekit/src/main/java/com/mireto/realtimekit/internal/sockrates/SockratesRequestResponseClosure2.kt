/*
 * Suspends until the deferred is completed with a response and wraps it as a success; if the
 * deferred fails or is cancelled, await throws instead.
 */
package com.mireto.realtimekit.internal.sockrates

import com.mireto.realtimekit.proto.SocketMessage
import com.mireto.realtimekit.utils.Result
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

internal class SockratesRequestResponseClosure2(private val completableDeferred: CompletableDeferred<SocketMessage>) :
  suspend (CoroutineScope) -> Result.Success<SocketMessage> {
  override suspend fun invoke(scope: CoroutineScope): Result.Success<SocketMessage> {
    val response = completableDeferred.await()
    return Result.Success(response)
  }
}
