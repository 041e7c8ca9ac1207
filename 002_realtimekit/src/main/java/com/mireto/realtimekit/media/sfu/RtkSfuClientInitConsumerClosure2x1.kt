/*
 * Suspending function that stores its captured consumer in the given mutable map, keyed by the
 * consumer's own id.
 */
package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.webrtc.consumer.Consumer
import com.mireto.realtimekit.internal.media.webrtc.consumer.ConsumerId

internal class RtkSfuClientInitConsumerClosure2x1(
    private val consumer: Consumer
) : suspend (MutableMap<ConsumerId, Consumer>) -> Unit {
    override suspend fun invoke(consumers: MutableMap<ConsumerId, Consumer>) {
        // An existing entry with the same id is replaced.
        consumers.put(consumer.id, consumer)
    }
}
