/*
 * Suspend block that pauses or resumes the given consumer through the room controller's sfuUtils,
 * using the pause flag taken from the producer state.
 */
package com.mireto.realtimekit.media

import com.mireto.realtimekit.internal.media.webrtc.consumer.Consumer
import kotlinx.coroutines.CoroutineScope
import media.ProducerState

internal class MediaRoomControllerHandleSocketEventsOnPeerProducerToggleBroadcastOnEventClosure1x3x1 constructor(private val controller: MediaRoomController, private val consumer: Consumer, private val producerState: ProducerState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.sfuUtils.toggleConsumer(consumer, producerState.pause)
    }
}
