package com.mireto.realtimekit.internal.callstats.models

/**
 * Round-trip times measured by a test, in milliseconds.
 */
internal data class RttStats(
    val rtt: Long,
    val backendRtt: Long?,
)
