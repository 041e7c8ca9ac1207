/*
 * Suspending function that returns the producer stored under its captured producer type, or null
 * when the map has no entry for that type.
 */
package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.webrtc.producer.Producer
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerType

internal class RtkSfuClientRemoveProducerProducerClosure1x1(
    private val type: ProducerType
) : suspend (Map<ProducerType, Producer>) -> Producer? {
    override suspend fun invoke(producers: Map<ProducerType, Producer>): Producer? {
        return producers[type]
    }
}
