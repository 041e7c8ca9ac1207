package com.mireto.realtimekit.internal.callstats.models

/**
 * Result of a connectivity test.
 *
 * @property connectivity Whether the connection is available
 */
public data class TestResult(
    val connectivity: Boolean
)
