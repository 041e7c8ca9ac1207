/*
 * Runs a rate limiter's cooldown as a suspend function: it waits cooldownDuration milliseconds,
 * then ends the cooldown, zeroes the message count and emits a reset event.
 */
package com.mireto.realtimekit.chat

import kotlin.concurrent.withLock
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal class MessageRateLimiterStartCooldownPeriodClosure(
    private val cooldownDuration: Long,
    private val limiter: MessageRateLimiter,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // The block never completes normally; the cooldown ends only through the timeout
            withTimeout(
                cooldownDuration.toDuration(DurationUnit.MILLISECONDS),
                MessageRateLimiterStartCooldownPeriodClosure1x1(),
            )
        } catch (e: TimeoutCancellationException) {
            // Cooldown expired
            limiter.lock.withLock {
                // Both writes happen under one lock, so code holding that lock never sees cooldown
                // ended with the old count.
                limiter.isCooldownActive = false
                limiter.messageCount = 0
            }
            // Emitted after the lock is released, once the reset state is already visible.
            limiter._rateLimitResetEvent.emit(Unit)
        } catch (e: Exception) {
            // Any other failure, including cancellation of the calling coroutine, clears only the
            // flag, keeping the count and emitting nothing.
            limiter.lock.withLock {
                limiter.isCooldownActive = false
            }
        }
    }
}
