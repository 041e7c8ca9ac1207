package com.mireto.realtimekit.observability

/**
 * Fully drains the log queue
 *
 */
internal suspend fun drain() {
  // Suspends until pushAllNow returns, so callers must be coroutines.
  RtkLogger.pushAllNow()
}
