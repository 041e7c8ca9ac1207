/*
 * Suspending block that passes its captured producer states to the controller's
 * sfuUtils.handleNewConsumer when invoked, ignoring the scope argument.
 */
package com.mireto.realtimekit.media

import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerState

import kotlinx.coroutines.CoroutineScope

internal class MediaRoomControllerCompleteJoinRoomClosure5(
    private val controller: MediaRoomController,
    private val producersToConsume: List<ProducerState>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        controller.sfuUtils.handleNewConsumer(producersToConsume)
    }

}
