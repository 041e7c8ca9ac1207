package com.mireto.realtimekit.internal.media.webrtc.datachannel

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/**
 * Suspends until the response for a pending request arrives.
 */
internal class DataChannelRequestClosure2x1(
    private val requestDeferred: CompletableDeferred<DCMessage>,
) : suspend (CoroutineScope) -> DCMessage {
    override suspend fun invoke(scope: CoroutineScope): DCMessage {
        // Cancelling the caller ends this wait; it does not cancel the deferred.
        return requestDeferred.await()
    }
}
