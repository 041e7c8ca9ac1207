/*
 * Returns a new read-only copy of the consumer map, so later changes to the live map don't show in
 * it.
 */
package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.webrtc.consumer.Consumer
import com.mireto.realtimekit.internal.media.webrtc.consumer.ConsumerId

internal class ConsumersSnapshot {
    suspend operator fun invoke(consumers: MutableMap<ConsumerId, Consumer>) = consumers.toMap()
}
