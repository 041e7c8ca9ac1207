/*
 * Runs the polls load as a suspend lambda that a coroutine builder can start, wrapping loadPolls
 * in an async trace section keyed by the cookie passed in.
 */
package com.mireto.realtimekit.media

import com.mireto.realtimekit.utils.Trace
import kotlinx.coroutines.CoroutineScope

internal class MediaRoomControllerCompleteJoinRoomDeferredLoadPollsClosure(
    private val pollsCookie: Int,
    private val mediaRoomController: MediaRoomController,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Trace.beginAsyncSection("completeJoinRoom.loadPolls", pollsCookie)
        mediaRoomController.pollsController.loadPolls()
        Trace.endAsyncSection("completeJoinRoom.loadPolls", pollsCookie)
    }
}
