/*
 * Stores one producer in the shared producer map under the type it was constructed with.
 */
package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.webrtc.producer.Producer
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerType

internal class CreateProducerStore(
    private val producerType: ProducerType,
    private val producer: Producer,
) {
    suspend operator fun invoke(producers: MutableMap<ProducerType, Producer>) {
        // Replaces any producer already held for this type, so the map keeps at most one producer
        // per type.
        producers[producerType] = producer
    }
}
