/*
 * Looks up the consumer for a given string id in the shared map, returning null when no such entry
 * exists.
 */
package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.webrtc.consumer.Consumer
import com.mireto.realtimekit.internal.media.webrtc.consumer.ConsumerId

internal class HandleCloseConsumerLookup(private val consumerId: String) {
    suspend operator fun invoke(consumers: MutableMap<ConsumerId, Consumer>): Consumer? =
        consumers[ConsumerId(consumerId)]
}
