/*
 * Suspending function that looks up the consumer stored under a ConsumerId built from the captured
 * track id, returning null when there is no match.
 */
package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.webrtc.consumer.Consumer
import com.mireto.realtimekit.internal.media.webrtc.consumer.ConsumerId

internal class RtkSfuClientHandleTransportConsumerClosure1x1(
    private val trackId: String
) : suspend (Map<ConsumerId, Consumer>) -> Consumer? {
    override suspend fun invoke(consumers: Map<ConsumerId, Consumer>): Consumer? {
        return consumers[ConsumerId(trackId)]
    }
}
