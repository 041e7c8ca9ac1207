/*
 * Suspending function that passes every producer in the given map to the client's stats client,
 * which registers a transport-close listener for it.
 */
package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.webrtc.producer.Producer
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerType

internal class RtkSfuClientHandleTransportClosure1x2(
    private val client: RtkSfuClient
) : suspend (Map<ProducerType, Producer>) -> Unit {
    override suspend fun invoke(producers: Map<ProducerType, Producer>) {
        // Producer-type keys are ignored, and an empty map registers nothing.
        producers.values.forEach { producer ->
            client.callStatsClient.registerProducerListenerOnTransportClose(producer)
        }
    }
}
