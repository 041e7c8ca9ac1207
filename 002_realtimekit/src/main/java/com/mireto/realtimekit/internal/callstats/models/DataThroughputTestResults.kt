package com.mireto.realtimekit.internal.callstats.models

/**
 * Outcome of the data channel throughput test; throughput is in kbit/s.
 */
internal data class DataThroughputTestResults(
    val rtt: Long,
    val backendRtt: Long?,
    val throughput: Long,
)
