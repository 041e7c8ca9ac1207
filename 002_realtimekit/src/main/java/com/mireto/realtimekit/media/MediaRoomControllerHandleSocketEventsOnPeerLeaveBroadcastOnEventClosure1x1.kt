/*
 * Suspending block that removes one participant's consumers by calling sfuUtils.cleanupConsumers
 * with the captured participantId when invoked.
 */
package com.mireto.realtimekit.media

import kotlinx.coroutines.CoroutineScope

internal class MediaRoomControllerHandleSocketEventsOnPeerLeaveBroadcastOnEventClosure1x1(
    private val controller: MediaRoomController,
    private val participantId: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.sfuUtils.cleanupConsumers(participantId)
    }
}
