/*
 * Suspending function that reports whether the producer map has an entry under ProducerType.CAM;
 * it checks only the keys, not the state of the producer.
 */
package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.webrtc.producer.Producer
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerType

internal class RtkSfuClientShareCamClosure2 : suspend (Map<ProducerType, Producer>) -> Boolean {
    override suspend fun invoke(producers: Map<ProducerType, Producer>): Boolean {
        return producers.containsKey(ProducerType.CAM)
    }
}
