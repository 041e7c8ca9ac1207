/*
 * Closes the consumer linked to a closed producer through sfuUtils, returning Unit when a consumer
 * id was given and null, without any call, when it was null.
 */
package com.mireto.realtimekit.media

import com.mireto.realtimekit.internal.media.webrtc.consumer.ConsumerId
import kotlinx.coroutines.CoroutineScope

internal class MediaRoomControllerHandleSocketEventsOnPeerProducerCloseBroadcastOnEventClosure1x1(
    private val consumerId: ConsumerId?,
    private val mediaRoomController: MediaRoomController,
) : suspend (CoroutineScope) -> Unit? {
    override suspend fun invoke(scope: CoroutineScope): Unit? {
        return consumerId?.let {
            mediaRoomController.sfuUtils.closeConsumer(it, null)
            Unit
        }
    }
}
