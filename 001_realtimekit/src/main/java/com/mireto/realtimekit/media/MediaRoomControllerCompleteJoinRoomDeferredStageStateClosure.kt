/*
 * Fetches the room stage state as a suspend lambda, tracing the call under the given cookie.
 */
package com.mireto.realtimekit.media

import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.socket.handlers.RoomStageState
import com.mireto.realtimekit.utils.Trace
import kotlinx.coroutines.CoroutineScope

internal class MediaRoomControllerCompleteJoinRoomDeferredStageStateClosure(
    private val stageStateCookie: Int,
    private val mediaRoomController: MediaRoomController,
) : suspend (CoroutineScope) -> RoomStageState? {
    override suspend fun invoke(scope: CoroutineScope): RoomStageState? {
        Trace.beginAsyncSection("completeJoinRoom.getRoomStageState", stageStateCookie)
        // Any Exception is logged as a warning and becomes null, so a stage state failure does not
        // propagate to the caller, and the trace section is still closed afterwards.
        val state = try {
            mediaRoomController.roomSocketHandler.getRoomStageState()
        } catch (e: Exception) {
            RtkLogger.warn("${mediaRoomController.logTag}::completeJoinRoom::getRoomStageState failed", e)
            null
        }
        Trace.endAsyncSection("completeJoinRoom.getRoomStageState", stageStateCookie)
        return state
    }
}
