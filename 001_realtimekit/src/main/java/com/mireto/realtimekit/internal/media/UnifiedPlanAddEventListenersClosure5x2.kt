/*
 * Traces a data-channel-closed message through the plan's logger; the Unit argument is ignored.
 */
package com.mireto.realtimekit.internal.media

internal class UnifiedPlanAddEventListenersClosure5x2(
  private val plan: UnifiedPlan
) : suspend (Unit) -> Unit {
    override suspend fun invoke(value: Unit) {
        plan.logger.traceLog("RtkMediaClient: MediaUnifiedPlan: Data channel closed")
    }
}
