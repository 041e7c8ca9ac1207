/*
 * Suspending block that wraps one ProducerState in a one-element list so it goes through
 * sfuUtils.handleNewConsumer, the same list-based call the join-room block makes with its producer
 * list.
 */
package com.mireto.realtimekit.media

import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerState

import kotlinx.coroutines.CoroutineScope

internal class MediaRoomControllerHandleSocketEventsOnPeerProducerCreateBroadcastOnEventClosure1x1(
    private val controller: MediaRoomController,
    private val producerState: ProducerState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.sfuUtils.handleNewConsumer(listOf(producerState))
    }
}
