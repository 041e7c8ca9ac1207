package com.mireto.realtimekit.observability

import kotlinx.coroutines.CoroutineScope

/**
 * Calls the top-level drain. The scope argument is unused.
 */
internal class RtkLoggerDrainClosure2 : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Runs on the logger's scope, so the drain waits behind log appends already queued there.
        drain()
    }
}
