/*
 * Suspending predicate over a producer map: returns true only when a ProducerType.CAM key is
 * present, whatever its value.
 */
package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.webrtc.producer.Producer
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerType

internal class RtkSfuClientUnmuteSelfVideoHasVideoProducerClosure : suspend (Map<ProducerType, Producer>) -> Boolean {
    override suspend fun invoke(producers: Map<ProducerType, Producer>): Boolean {
        return producers.containsKey(ProducerType.CAM)
    }
}
