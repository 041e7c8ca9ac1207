/*
 * Suspending function that passes every consumer in the given map to the client's stats client,
 * which registers a transport-close listener for it.
 */
package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.webrtc.consumer.Consumer
import com.mireto.realtimekit.internal.media.webrtc.consumer.ConsumerId

internal class RtkSfuClientHandleTransportClosure1x1(
    private val client: RtkSfuClient
) : suspend (Map<ConsumerId, Consumer>) -> Unit {
    override suspend fun invoke(consumers: Map<ConsumerId, Consumer>) {
        // Keys are ignored, and an empty map registers nothing.
        consumers.values.forEach { consumer ->
            client.callStatsClient.registerConsumerListenerOnTransportClose(consumer)
        }
    }
}
