/*
 * Finds one consumer by wrapping the stored id in ConsumerId; yields null when no entry matches
 * and never modifies the map.
 */
package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.webrtc.consumer.Consumer
import com.mireto.realtimekit.internal.media.webrtc.consumer.ConsumerId

internal class CloseConsumersAvailableLookup(private val id: String) {
    suspend operator fun invoke(consumers: MutableMap<ConsumerId, Consumer>): Consumer? =
        consumers[ConsumerId(id)]
}
