/*
 * Forwards each track event unchanged to the onTrackHandler in the captured run options, after
 * tracing its arrival.
 */
package com.mireto.realtimekit.internal.media

import com.shepeliev.webrtckmp.TrackEvent

internal class UnifiedPlanInitClosure2(
  private val plan: UnifiedPlan,
  private val options: HandlerRunOptions
) : suspend (TrackEvent) -> Unit {
    override suspend fun invoke(event: TrackEvent) {
        plan.logger.traceLog("RtkMediaClient: MediaUnifiedPlan: Received track event")
        options.onTrackHandler.invoke(event)
    }
}
