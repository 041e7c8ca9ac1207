/*
 * Suspending function that returns the producer stored under ProducerType.CAM, or null when the
 * map has no entry for that type.
 */
package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.webrtc.producer.Producer
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerType

internal class RtkSfuClientShareCamCamProducerClosure : suspend (Map<ProducerType, Producer>) -> Producer? {
    override suspend fun invoke(producers: Map<ProducerType, Producer>): Producer? {
        return producers[ProducerType.CAM]
    }
}
