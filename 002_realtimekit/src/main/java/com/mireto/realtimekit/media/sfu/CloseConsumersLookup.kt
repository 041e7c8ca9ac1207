/*
 * Fetches a single consumer from the shared map by its string id turned into a ConsumerId, or null
 * if absent.
 */
package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.webrtc.consumer.Consumer
import com.mireto.realtimekit.internal.media.webrtc.consumer.ConsumerId

internal class CloseConsumersLookup(private val id: String) {
    suspend operator fun invoke(consumers: MutableMap<ConsumerId, Consumer>): Consumer? =
        consumers[ConsumerId(id)]
}
