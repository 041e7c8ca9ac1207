/*
 * Suspending function that returns a new read-only copy of the producer map, so later changes to
 * the source map do not show in it, though the producers themselves are shared.
 */
package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.webrtc.producer.Producer
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerType

internal class RtkSfuClientProducersClosure1x1 :
    suspend (Map<ProducerType, Producer>) -> Map<ProducerType, Producer> {
    override suspend fun invoke(producers: Map<ProducerType, Producer>): Map<ProducerType, Producer> {
        return producers.toMap()
    }
}
