/*
 * Suspending block that closes a single consumer through sfuUtils.closeConsumer, passing null as
 * the second argument.
 */
package com.mireto.realtimekit.media

import kotlinx.coroutines.CoroutineScope

internal class MediaRoomControllerHandleSocketEventsOnPeerProducerCloseBroadcastOnEventClosure1x1(
    private val consumerId: String?,
    private val controller: MediaRoomController
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // With a null consumerId the block does nothing.
        consumerId?.let { controller.sfuUtils.closeConsumer(it, null) }
    }
}
