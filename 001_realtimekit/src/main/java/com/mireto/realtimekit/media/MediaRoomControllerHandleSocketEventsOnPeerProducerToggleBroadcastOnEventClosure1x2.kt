/*
 * Suspending block that, when run, turns off the local video through the room controller.
 */
package com.mireto.realtimekit.media

import kotlinx.coroutines.CoroutineScope

internal class MediaRoomControllerHandleSocketEventsOnPeerProducerToggleBroadcastOnEventClosure1x2(
    private val mediaRoomController: MediaRoomController,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The self controller is fetched anew on each run, not at construction.
        mediaRoomController.selfController().disableVideo()
    }
}
