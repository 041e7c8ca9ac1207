/*
 * Chooses which consumer ids to clean up from the given map without changing the map.
 */
package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.webrtc.consumer.Consumer
import com.mireto.realtimekit.internal.media.webrtc.consumer.ConsumerId

internal class CleanupConsumersConsumers(private val peerId: String?) {
    suspend operator fun invoke(consumers: MutableMap<ConsumerId, Consumer>): List<ConsumerId> =
        peerId?.let {
            consumers.values.filter { it.peerId == peerId }
        }?.map {
            it.id
        } ?: consumers.values.map { it.id }
}
