/*
 * Looks up the producer of the type fixed at construction in a producer map, returning null when
 * that type has no entry.
 */
package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.webrtc.producer.Producer
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerType

internal class RtkSfuClientToggleProducerProducerClosure(
    private val type: ProducerType,
) : suspend (Map<ProducerType, Producer>) -> Producer? {
  override suspend fun invoke(producers: Map<ProducerType, Producer>): Producer? = producers[type]
}
