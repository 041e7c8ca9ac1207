/*
 * Suspend body that appends one entry to RtkLogger's shared log list, and pushes at once when the
 * severity is Error. Each entry gets the next id and the current UTC timestamp.
 */
package com.mireto.realtimekit.observability

import kotlinx.coroutines.CoroutineScope

internal class RtkLoggerLogClosure(
    private val severity: LogSeverity,
    private val message: String,
    private val attr: Map<String, String?>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The id is taken and the entry added under the same lock, so entries added here sit in
        // the list in id order.
        RtkLogger.logMutex.withLock {
            RtkLogger.logs.add(
                RtkLog(
                    id = RtkLogger.logId.getAndIncrement(),
                    message = message,
                    loggedAt = RtkLogger.currentUTCTimestamp(),
                    level = severity,
                    attrs = attr,
                ),
            )
        }

        // Errors are pushed right away instead of waiting for the timer
        if (severity == LogSeverity.Error) {
            RtkLogger.pushAllNow()
        }
    }
}
