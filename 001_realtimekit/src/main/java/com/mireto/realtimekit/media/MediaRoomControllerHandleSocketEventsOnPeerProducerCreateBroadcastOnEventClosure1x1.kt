/*
 * Wraps one producer state and the room controller as a suspending block; running it hands that
 * state to the controller's sfuUtils.
 */
package com.mireto.realtimekit.media

import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerState
import kotlinx.coroutines.CoroutineScope

internal class MediaRoomControllerHandleSocketEventsOnPeerProducerCreateBroadcastOnEventClosure1x1(
    private val mediaRoomController: MediaRoomController,
    private val producerState: ProducerState
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // A one-element list carries the single captured state.
        mediaRoomController.sfuUtils.handleNewConsumer(listOf(producerState))
    }
}
