/*
 * Performs the socket completeJoinRoom call as a suspend lambda that returns its
 * PeerJoinCompleteResponse, timed by an async trace section under the given cookie.
 */
package com.mireto.realtimekit.media

import com.mireto.realtimekit.utils.Trace
import kotlinx.coroutines.CoroutineScope
import media.edge.PeerJoinCompleteResponse

internal class MediaRoomControllerCompleteJoinRoomDeferredPeerJoinClosure(
    private val completeJoinCookie: Int,
    private val mediaRoomController: MediaRoomController,
) : suspend (CoroutineScope) -> PeerJoinCompleteResponse {
    override suspend fun invoke(scope: CoroutineScope): PeerJoinCompleteResponse {
        Trace.beginAsyncSection("completeJoinRoom.socketCompleteJoinRoom", completeJoinCookie)
        // A null response throws NullPointerException here, so callers never receive null.
        val result = mediaRoomController.socketHandler.completeJoinRoom()!!
        Trace.endAsyncSection("completeJoinRoom.socketCompleteJoinRoom", completeJoinCookie)
        return result
    }
}
