/*
 * Suspending block that sets a captured consumer's paused state from a producer state. Its
 * ProducerState comes from the media package, not the webrtc producer type used elsewhere.
 */
package com.mireto.realtimekit.media

import com.mireto.realtimekit.internal.media.webrtc.consumer.Consumer
import kotlinx.coroutines.CoroutineScope

import media.ProducerState

internal class MediaRoomControllerHandleSocketEventsOnPeerProducerToggleBroadcastOnEventClosure1x3x1(
    private val mediaRoomController: MediaRoomController,
    private val consumer: Consumer,
    private val producerState: ProducerState
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The pause flag is passed through unchanged.
        mediaRoomController.sfuUtils.toggleConsumer(consumer, producerState.pause);
    }
}
