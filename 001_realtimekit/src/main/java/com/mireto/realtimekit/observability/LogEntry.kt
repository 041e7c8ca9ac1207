package com.mireto.realtimekit.observability

internal suspend fun logEntry(
  severity: LogSeverity,
  message: String,
  attr: Map<String, String?>,
) {
  // Deadlock detection is implemented at the DeadlockDetectingMutex level
  // It detects reentrant withLock calls and throws instead of deadlocking
  with(RtkLogger.logMutex) {
    withLock {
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
  }

  // Errors are pushed out immediately instead of waiting for the next batch
  if (severity === LogSeverity.Error) {
    // Runs after withLock exits, so a push that locks logMutex is not reentrant.
    RtkLogger.pushAllNow()
  }
}
