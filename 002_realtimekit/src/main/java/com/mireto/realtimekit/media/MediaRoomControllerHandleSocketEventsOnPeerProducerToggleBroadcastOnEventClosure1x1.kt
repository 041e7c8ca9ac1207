/*
 * Suspending block that calls the self controller's disableAudio when invoked; it captures only
 * the controller.
 */
package com.mireto.realtimekit.media

import kotlinx.coroutines.CoroutineScope

internal class MediaRoomControllerHandleSocketEventsOnPeerProducerToggleBroadcastOnEventClosure1x1(
    private val controller: MediaRoomController
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.controllerContainer.selfController.disableAudio()
    }
}
