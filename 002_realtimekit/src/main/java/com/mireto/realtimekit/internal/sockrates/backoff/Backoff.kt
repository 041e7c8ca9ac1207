/*
 * Contract for retry delay policies: the next delay, the attempt count and a reset.
 */
package com.mireto.realtimekit.internal.sockrates.backoff

interface Backoff {
    fun nextBackoffMillis(): Long
    fun reset()
    fun getAttemptsTillNow(): Int
}
