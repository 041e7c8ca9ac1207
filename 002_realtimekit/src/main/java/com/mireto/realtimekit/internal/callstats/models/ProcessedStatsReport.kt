/*
 * Bundles a transport report with optional producer and consumer statistics lists.
 */
package com.mireto.realtimekit.internal.callstats.models

import com.mireto.realtimekit.internal.callstats.events.TransportStatistics

/**
 * Both lists are nullable vars, so either may be set or cleared after construction.
 */
internal data class ProcessedStatsReport(
    val transportReport: TransportStatistics,
    var producerReport: List<ProducerStatistics>?,
    var consumerReport: List<ConsumerStatistics>?,
)
