/*
 * Suspend body that starts RtkLogger's continuous timer with the value 7_000L.
 */
package com.mireto.realtimekit.observability

import kotlinx.coroutines.CoroutineScope

internal class RtkLoggerInitClosure : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        RtkLogger.startTimerContinuous(7_000L)
    }
}
