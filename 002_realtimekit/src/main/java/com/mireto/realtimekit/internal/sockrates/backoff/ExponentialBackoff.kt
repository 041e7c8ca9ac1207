/*
 * Computes retry delays that double on each attempt, starting from an initial interval and capped
 * at a maximum, with optional random jitter below that value. reset() starts the sequence again
 * from the initial interval.
 */
package com.mireto.realtimekit.internal.sockrates.backoff

import kotlin.math.floor
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random

class ExponentialBackoff(
    private val initialIntervalMillis: Long = 1000L,
    private val maxIntervalMillis: Long = 10000L,
    private val addJitter: Boolean = false
): Backoff {

    private var currentAttempt = 0

    override fun reset() {
        currentAttempt = 0
    }

    override fun getAttemptsTillNow(): Int = currentAttempt

    override fun nextBackoffMillis(): Long {
        // Uses the attempt count before it is incremented, so with the defaults successive calls
        // give 1000, 2000, 4000, 8000, then 16000 capped to 10000.
        val exponentialBackoff = (2.0.pow(currentAttempt.toDouble()) * initialIntervalMillis).toLong()
        currentAttempt++

        return if (addJitter) {
            randomLongInRange(0, min(maxIntervalMillis, exponentialBackoff))
        } else {
            min(maxIntervalMillis, exponentialBackoff)
        }
    }


    companion object {
        private fun randomLongInRange(lower: Long, upper: Long): Long {
            // nextFloat is below 1, so scaling by the span plus one and flooring spreads results
            // from lower up to upper.
            val randomValue = Random.nextFloat() * (upper - lower + 1) + lower
            return floor(randomValue).toLong()
        }
    }

}
