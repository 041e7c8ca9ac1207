package com.mireto.realtimekit.chat

import com.mireto.realtimekit.chat.models.MessageRateLimit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.datetime.Clock

/**
 * Manages the rate limiting of messages to prevent excessive message sending.
 *
 * This class is responsible for keeping track of the number of messages sent within a given time interval
 * and enforcing limits on the number of messages that can be sent per interval. It also handles a cooldown
 * period if the rate limit is exceeded.
 *
 * The default rate limit is set to 180 messages per 60 seconds, but can be customized via the [setRateLimit] function.
 *
 */
internal class MessageRateLimiter {

    /** The current rate limit configuration, defining max messages and interval in seconds. */
    private var _rateLimit: MessageRateLimit = DEFAULT_RATE_LIMIT

    /** The time when the current message interval started, stored in milliseconds. */
    private var startTime: Long = 0
    /** The number of messages sent during the current interval. */
    internal var messageCount: Int = 0
    /** The time at which the rate limit will reset, stored in milliseconds. */
    private var resetTime: Long = 0
    /** Indicates whether a cooldown period is active after exceeding the rate limit. */
    internal var isCooldownActive: Boolean = false

    /** Event triggered when the rate limit is reset (after cooldown). */
    internal val _rateLimitResetEvent = MutableSharedFlow<Unit>()
    val rateLimitResetEvent: SharedFlow<Unit> get() = _rateLimitResetEvent

    /** A lock to ensure thread-safe access to rate limit-related data structures. */
    internal val lock = ReentrantLock()

    /**
     * This scope is never cancelled here, so a pending cooldown coroutine keeps running until its
     * timeout fires.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    companion object {
        /**
         * The default rate limit configuration: a maximum of 180 messages per 60 seconds.
         *
         * This constant is used as the default configuration for rate limiting unless a custom
         * rate limit is set via the `setRateLimit` function.
         */
        private val DEFAULT_RATE_LIMIT: MessageRateLimit
            get() = MessageRateLimit(180, 60)
    }


    /**
     * Returns the current rate limit configuration.
     *
     * @return The current [MessageRateLimit] object contains the max messages per interval and interval length.
     */
    fun getRateLimit(): MessageRateLimit = _rateLimit

    /**
     * Sets the rate limit for message sending.
     *
     * @param maxMessages The maximum number of messages allowed in a given interval (must be greater than 0).
     * @param intervalInSeconds The time interval for the rate limit in seconds (must be greater than 0).
     * @param cooldownInSeconds The cooldown period after the rate limit is reached (must be greater than 0).
     * @throws IllegalArgumentException If any of the parameters are less than or equal to 0.
     */
    private fun setRateLimit(maxMessages: Int, intervalInSeconds: Long, cooldownInSeconds: Long) {

        require(maxMessages > 0) { "Message limit must be greater than 0." }
        require(intervalInSeconds > 0) { "Interval must be greater than 0." }
        require(cooldownInSeconds > 0) { "Cooldown period must be greater than 0." }

        lock.withLock {
            // The cooldown argument is validated but not stored; the cooldown length always comes
            // from the time left in the current window.
            _rateLimit = MessageRateLimit(maxMessages, intervalInSeconds)
        }
    }

    /**
     * Sets the rate limit for message sending.
     *
     * @param maxMessages The maximum number of messages allowed in a given interval (must be greater than 0).
     * @param intervalInSeconds The time interval for the rate limit in seconds (must be greater than 0).
     * @throws IllegalArgumentException If any of the parameters are less than or equal to 0.
     */
    fun setRateLimit(maxMessages: Int, intervalInSeconds: Long) {

        require(maxMessages > 0) { "Message limit must be greater than 0." }
        require(intervalInSeconds > 0) { "Interval must be greater than 0." }

        // Changing the limit leaves the current count and window start as they are, so the new
        // values apply from the next check.
        lock.withLock {
            _rateLimit = MessageRateLimit(maxMessages, intervalInSeconds)
        }
    }

    /**
     * Checks whether a message can be sent based on the rate limit.
     *
     * This method will reset the message count when the interval expires. If the rate limit has been
     * exceeded, it returns a [RateLimitCheckResult.LimitBreached] result, indicating how many seconds remain
     * until the rate limit resets. If the rate limit has not been breached, it returns [RateLimitCheckResult.Allowed].
     *
     * @return A [RateLimitCheckResult] indicating whether the message can be sent or if the rate limit has been breached.
     */
    fun checkRateLimit(): RateLimitCheckResult {
        // All state reads and writes happen under this lock, including the cooldown coroutine's
        // reset, so a check never sees a half-finished interval reset.
        return lock.withLock {

            val currentTime = Clock.System.now().toEpochMilliseconds()

            // During cooldown every call is refused without touching the counter, even if the
            // interval has already expired, until the coroutine clears the flag.
            if (isCooldownActive) {
                val secondsUntilReset = getSecondsUntilReset(currentTime, resetTime)
                return RateLimitCheckResult.LimitBreached(secondsUntilReset)
            }

            val elapsedTime = currentTime - startTime
            // The interval is converted to milliseconds before comparing, e.g. 60 seconds becomes
            // 60,000 ms. On the first call startTime is 0, so the interval always counts as
            // expired.
            val isIntervalExpired = elapsedTime >= getRateLimit().intervalInSeconds * 1000

            // This is a fixed window, not a sliding one: the count restarts only once a full
            // interval has passed since startTime, not per message.
            if (isIntervalExpired) {
                startTime = currentTime
                messageCount = 0
            }

            return if (messageCount < getRateLimit().maxMessages) {
                messageCount++
                RateLimitCheckResult.Allowed
            } else {
                // This is reached when the call after the last allowed message finds the count at
                // maxMessages. The cooldown lasts until the current window would have ended.
                handleRateLimitBreached(startTime, getRateLimit().intervalInSeconds * 1000, currentTime)
            }
        }
    }

    /**
     * Calculates the remaining time in seconds until the rate limit resets.
     *
     * @param currentTime The current time in milliseconds.
     * @param resetTime The time when the rate limit will reset, in milliseconds.
     * @return The number of seconds until the reset occurs.
     */
    private fun getSecondsUntilReset(currentTime: Long, resetTime: Long): Long {
        val delayUntilReset = resetTime - currentTime
        // Integer division rounds down, so 1,999 ms left reports 1 second and anything under 1,000
        // ms reports 0; a reset time already past also reports 0.
        return if (delayUntilReset > 0) delayUntilReset / 1000 else 0
    }

    /**
     * Handles the case when the rate limit has been breached, calculating the time remaining
     * until the reset and activating the cooldown period.
     *
     * @param startTime The time when the current interval started, in milliseconds.
     * @param intervalInMillis The interval length in milliseconds.
     * @param currentTime The current time in milliseconds.
     * @return A [RateLimitCheckResult.LimitBreached] result with the number of seconds remaining until the rate limit resets.
     */
    private fun handleRateLimitBreached(
        startTime: Long,
        intervalInMillis: Long,
        currentTime: Long
    ): RateLimitCheckResult.LimitBreached {
        // The window end is worked out from startTime. For example, a start of 10,000 with a
        // 60,000 ms interval and a breach at 40,000 gives a 30,000 ms cooldown, reported as 30
        // seconds.
        val resetTime = startTime + intervalInMillis
        val delayUntilReset = resetTime - currentTime
        this.resetTime = resetTime
        startCooldownPeriod(delayUntilReset)
        return RateLimitCheckResult.LimitBreached(delayUntilReset / 1000)
    }

    private fun startCooldownPeriod(cooldownInMillis: Long) {
        isCooldownActive = true
        scope.launch {
            try {
                // withTimeout cancels the waiting block after cooldownInMillis. A zero or negative
                // value times out at once, so the cooldown clears almost immediately.
                withTimeout(cooldownInMillis) {
                    // Suspends until the timeout ends the cooldown.
                    awaitCancellation()
                }
            } catch (e: TimeoutCancellationException) {
                // The lock is taken again because this runs on a Default dispatcher thread,
                // separate from the callers of checkRateLimit.
                lock.withLock {
                    isCooldownActive = false
                    // Reset the message count only after the cooldown expires.
                    messageCount = 0
                }
                // This is emitted outside the lock because emit can suspend. With no replay
                // buffer, the event reaches only collectors that are subscribed when it fires.
                _rateLimitResetEvent.emit(Unit)
            } catch (_: Exception) {
                // Any other exception ends the cooldown without a reset event.
                lock.withLock {
                    isCooldownActive = false
                }
            }
        }
    }

    /**
     * Represents the result of a rate limit check.
     */
    sealed interface RateLimitCheckResult {

        /** Represents a result indicating that the message can still be sent without exceeding the rate limit. */
        object Allowed : RateLimitCheckResult

        /**
         * Represents a result indicating that the rate limit has been breached.
         *
         * @param secondsUntilReset The number of seconds remaining until the rate limit resets.
         */
        data class LimitBreached(val secondsUntilReset: Long) : RateLimitCheckResult
    }
}
