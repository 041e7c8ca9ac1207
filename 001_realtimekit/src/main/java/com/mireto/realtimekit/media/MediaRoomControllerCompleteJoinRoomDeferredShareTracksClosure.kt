/*
 * Shares the controller's media tracks through shareMediaTracksExt inside a suspend lambda,
 * bracketing the call with an async trace section tied to the given cookie.
 */
package com.mireto.realtimekit.media

import com.mireto.realtimekit.utils.Trace
import kotlinx.coroutines.CoroutineScope

internal class MediaRoomControllerCompleteJoinRoomDeferredShareTracksClosure(
    private val shareTracksCookie: Int,
    private val mediaRoomController: MediaRoomController,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Trace.beginAsyncSection("completeJoinRoom.shareMediaTracks", shareTracksCookie)
        mediaRoomController.shareMediaTracksExt()
        Trace.endAsyncSection("completeJoinRoom.shareMediaTracks", shareTracksCookie)
    }
}
