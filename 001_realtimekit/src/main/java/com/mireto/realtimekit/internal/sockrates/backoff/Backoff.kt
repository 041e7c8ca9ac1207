/*
 * Contract for retry delay policies: next wait, attempt count, reset.
 */
package com.mireto.realtimekit.internal.sockrates.backoff

public interface Backoff {
    public fun reset()

    public val attemptsTillNow: Int

    public fun nextBackoffDuration(): kotlin.time.Duration
}
