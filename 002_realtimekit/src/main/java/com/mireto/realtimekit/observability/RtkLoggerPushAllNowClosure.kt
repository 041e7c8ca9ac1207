/*
 * Suspend body that calls RtkLogger.processLogs(true) and discards any Exception it throws, so a
 * failed push does not reach the caller.
 */
package com.mireto.realtimekit.observability

import kotlinx.coroutines.CoroutineScope

internal class RtkLoggerPushAllNowClosure : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            RtkLogger.processLogs(true)
        } catch (_: Exception) {
            // Failures while pushing logs are ignored
        }
    }
}
