/*
 * Empties the consumer map, closing each consumer that is still open before its entry is dropped.
 */
package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.webrtc.consumer.Consumer
import com.mireto.realtimekit.internal.media.webrtc.consumer.ConsumerId

internal class DestroyConsumersCloser {
    suspend operator fun invoke(consumers: MutableMap<ConsumerId, Consumer>) {
        val iterator = consumers.values.iterator()
        while (iterator.hasNext()) {
            val consumer = iterator.next()
            // Already-closed consumers are not closed again but are still removed below.
            if (!consumer.closed) {
                consumer.close("disconnection cleanup")
            }
            // Removing through the iterator lets entries be deleted while the map is being walked.
            iterator.remove()
        }
    }
}
