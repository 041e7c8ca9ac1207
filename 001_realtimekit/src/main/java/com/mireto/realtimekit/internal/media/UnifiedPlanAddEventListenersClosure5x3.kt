/*
 * Traces the received error text together with the captured channel's label through the plan's
 * logger, returning nothing.
 */
package com.mireto.realtimekit.internal.media

import com.shepeliev.webrtckmp.DataChannel

internal class UnifiedPlanAddEventListenersClosure5x3(
  private val plan: UnifiedPlan,
  private val channel: DataChannel
) : suspend (String) -> Unit {
    override suspend fun invoke(error: String) {
        plan.logger.traceLog("RtkMediaClient: MediaUnifiedPlan: Data channel error: $error for ${channel.label}")
    }
}
