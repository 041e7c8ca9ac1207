/*
 * Suspends until cancelled and never returns normally, so its coroutine ends only through
 * cancellation.
 */
package com.mireto.realtimekit.internal.sockrates

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation

internal class SockratesSetTimeoutClosure1x1 : suspend (CoroutineScope) -> Nothing {
  override suspend fun invoke(scope: CoroutineScope): Nothing {
    awaitCancellation()
  }
}
