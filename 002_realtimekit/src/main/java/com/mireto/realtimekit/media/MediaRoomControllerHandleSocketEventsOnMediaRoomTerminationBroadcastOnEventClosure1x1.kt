/*
 * Suspending block that makes the controller rejoin the media room through reJoinRoom when
 * invoked, ignoring the scope argument.
 */
package com.mireto.realtimekit.media

import kotlinx.coroutines.CoroutineScope

internal class MediaRoomControllerHandleSocketEventsOnMediaRoomTerminationBroadcastOnEventClosure1x1(
    private val controller: MediaRoomController
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        controller.reJoinRoom()
    }

}
