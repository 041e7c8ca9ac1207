/*
 * Lists the producer each consumer reads from, so callers can tell which producers are already
 * consumed.
 */
package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.webrtc.consumer.Consumer
import com.mireto.realtimekit.internal.media.webrtc.consumer.ConsumerId
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerId

/**
 * Gets the list of producer IDs that have already been consumed.
 */
internal class RtkSfuClientHandleNewConsumerAlreadyConsumedProducersClosure :
    suspend (Map<ConsumerId, Consumer>) -> List<ProducerId> {
    override suspend fun invoke(consumers: Map<ConsumerId, Consumer>): List<ProducerId> {
        // Gives one entry per consumer, in the map's iteration order. A producer shared by two
        // consumers appears twice, and an empty map gives an empty list.
        return consumers.values.map { it.producerId }
    }
}
