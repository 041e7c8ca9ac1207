/*
 * Suspend block that, when run, turns off the local participant's video through the self
 * controller in the controller container.
 */
package com.mireto.realtimekit.media

import kotlinx.coroutines.CoroutineScope

internal class MediaRoomControllerHandleSocketEventsOnPeerProducerToggleBroadcastOnEventClosure1x2
constructor(private val controller: MediaRoomController) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.controllerContainer.selfController.disableVideo()
    }
}
