/*
 * Traces a data-channel-open message with the captured channel's label through the plan's logger,
 * ignoring its Unit argument.
 */
package com.mireto.realtimekit.internal.media

import com.shepeliev.webrtckmp.DataChannel

internal class UnifiedPlanAddEventListenersClosure5x1(
  private val plan: UnifiedPlan,
  private val channel: DataChannel
) : suspend (Unit) -> Unit {
    override suspend fun invoke(value: Unit) {
        plan.logger.traceLog("RtkMediaClient: MediaUnifiedPlan: Data channel open: ${channel.label}")
    }
}
