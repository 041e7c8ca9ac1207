package com.mireto.realtimekit.socket.socketservice

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/**
 * Waits for the response listener to complete the deferred; the caller's withTimeout bounds the
 * wait.
 */
internal class SockratesSocketServiceRequestClosure2x2(
    private val responseDeferred: CompletableDeferred<ByteArray?>,
) : suspend (CoroutineScope) -> ByteArray? {
    /**
     * Yields null when the listener completes with null. A timeout cancels this await.
     */
    override suspend fun invoke(scope: CoroutineScope): ByteArray? = responseDeferred.await()
}
