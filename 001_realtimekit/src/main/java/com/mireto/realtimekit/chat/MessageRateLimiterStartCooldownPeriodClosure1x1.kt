package com.mireto.realtimekit.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation

/**
 * Never completes normally. Only cancellation ends it.
 */
internal class MessageRateLimiterStartCooldownPeriodClosure1x1 : suspend (CoroutineScope) -> Nothing {
    // Suspends until the surrounding withTimeout ends the cooldown
    override suspend fun invoke(scope: CoroutineScope): Nothing = awaitCancellation()
}
