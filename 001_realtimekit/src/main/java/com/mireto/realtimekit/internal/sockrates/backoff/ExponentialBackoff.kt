/*
 * Computes retry delays that double with each call to nextBackoffDuration, starting from
 * initialInterval and capped at maxInterval. With jitter, the delay is instead drawn at random
 * between initialInterval and that cap. The attempt counter is the only mutable state, and reset
 * clears it.
 */
package com.mireto.realtimekit.internal.sockrates.backoff

import kotlin.math.floor
import kotlin.math.pow
import kotlin.random.Random
import kotlin.time.DurationUnit
import kotlin.time.toDuration

// BackOff implements an Exponential Backoff algorithm
public class ExponentialBackoff(
    private val initialInterval: kotlin.time.Duration = 1.toDuration(DurationUnit.SECONDS),
    private val maxInterval: kotlin.time.Duration = 10.toDuration(DurationUnit.SECONDS),
    private val addJitter: Boolean = false,
) : Backoff {
    // The number of the current attempt.
    private var currentAttempt = 0

    // Reset restores the initial Interval value
    public override fun reset() {
        currentAttempt = 0
    }

    public override val attemptsTillNow: Int
        get() = currentAttempt

    /**
     * The exponent uses the count from before the increment, so with the defaults attempts 0 to 4
     * give 1s, 2s, 4s, 8s, then 10s.
     */
    public override fun nextBackoffDuration(): kotlin.time.Duration {
        // Calculate the exponential backoff
        // ( 2 ^ currentAttempt ) * initialInterval
        val exponentialBackoff = initialInterval * (2.0.pow(currentAttempt))
        currentAttempt++
        return if (addJitter)
            randomDurationInRange(initialInterval, minOf(maxInterval, exponentialBackoff))
        else
            minOf(maxInterval, exponentialBackoff)
    }

    public companion object {

        private fun randomDurationInRange(
            lower: kotlin.time.Duration,
            upper: kotlin.time.Duration
        ): kotlin.time.Duration {
            // [lower, upper]

            val lowerMilliSeconds = lower.inWholeMilliseconds
            val upperMilliSeconds = upper.inWholeMilliseconds

            // nextFloat is in [0,1), so the +1 lets the upper bound be reached: for 1000 to 4000
            // ms, the floored result spans 1000 to 4000 inclusive.
            return floor(
                Random.nextFloat() * (upperMilliSeconds - lowerMilliSeconds + 1) + lowerMilliSeconds
            ).toLong().toDuration(DurationUnit.MILLISECONDS)
        }
    }
}
