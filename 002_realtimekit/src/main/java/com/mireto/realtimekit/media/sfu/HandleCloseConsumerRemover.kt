/*
 * Removes the given consumer's entry, keyed by its own id, and returns what was stored there, or
 * null if nothing was.
 */
package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.webrtc.consumer.Consumer
import com.mireto.realtimekit.internal.media.webrtc.consumer.ConsumerId

internal class HandleCloseConsumerRemover(private val consumer: Consumer) {
    suspend operator fun invoke(consumers: MutableMap<ConsumerId, Consumer>): Consumer? =
        consumers.remove(consumer.id)
}
