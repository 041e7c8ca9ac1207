/*
 * Handles an incoming data-channel payload by tracing it, decoding the bytes as UTF-8 text and
 * emitting a DataChannelMessage event on the plan's observer.
 */
package com.mireto.realtimekit.internal.media

import com.mireto.realtimekit.internal.media.webrtc.UnifiedPlanEmitData
import com.mireto.realtimekit.internal.media.webrtc.UnifiedPlanEvents
import com.shepeliev.webrtckmp.DataChannel

internal class UnifiedPlanAddEventListenersClosure5x4(
  private val plan: UnifiedPlan,
  private val channel: DataChannel
) : suspend (ByteArray) -> Unit {
    override suspend fun invoke(msg: ByteArray) {
        plan.logger.traceLog("RtkMediaClient: MediaUnifiedPlan: Data channel message: $msg for ${channel.label}")
        // The map keeps the source channel under "channel" beside the decoded text, so listeners
        // can tell channels apart.
        plan.observer.emit(
            UnifiedPlanEmitData(
                UnifiedPlanEvents.DataChannelMessage(
                    mapOf(
                        "channel" to channel, "message" to msg.decodeToString()
                    )
                )
            )
        )
    }
}
