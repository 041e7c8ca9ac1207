/*
 * Predicate over producer ids that keeps only those not already in the consumed list.
 */
package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerId

internal class HandleNewConsumerFilter(
    private val alreadyConsumedProducers: List<ProducerId>,
) : (ProducerId) -> Boolean {
    override operator fun invoke(it: ProducerId) = !alreadyConsumedProducers.contains(it)
}
