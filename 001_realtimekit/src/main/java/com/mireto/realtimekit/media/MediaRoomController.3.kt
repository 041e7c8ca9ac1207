package com.mireto.realtimekit.media

import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.events.IEventController
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.events.RtkEventType
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.self.SelfController
import com.mireto.realtimekit.socket.handlers.MediaNodeSocketHandler
import com.mireto.realtimekit.utils.Result
import com.mireto.realtimekit.utils.Trace
import kotlinx.coroutines.Deferred
import kotlin.random.Random

class MediaRoomController : IRoomNodeController, InternalEvents {
    internal lateinit var socketHandler: MediaNodeSocketHandler
    private lateinit var eventController: IEventController

    internal lateinit var logTag: String
    private var roomJoiningInProgress: Boolean = false
    private var onRoomJoinFailed: ((MeetingError) -> Unit)? = null
    internal lateinit var selfController: () -> SelfController

    /**
     * Joins the media room and sets up transports.
     *
     * @param rejoining Boolean flag indicating whether this is a rejoining scenario (defaults to `false`).
     * @param deferredTimestamp An optional deferred object that can be used to retrieve the result of the room join process as well as the timestamp.
     * @param deferredHandleRoomJoined An optional deferred object that can be used to retrieve the result of the room join process.
     */
    private suspend fun joinMediaRoom(
        rejoining: Boolean = false,
        deferredTimestamp: Deferred<out Result<Unit, Exception>>? = null,
        deferredHandleRoomJoined: Deferred<Unit>? = null
    ) {
        // Old transports are destroyed and state is reset before the flag is raised, so a rejoin
        // starts from a clean state.
        sfuUtils.destroyTransports()
        reset()
        roomJoiningInProgress = true

        try {
            // Each trace section gets its own random cookie so that begin and end pair up, even
            // when another join overlaps this one.
            val joinRoomCookie = Random.nextInt()
            Trace.beginAsyncSection("socketHandler.joinRoom", joinRoomCookie)
            socketHandler.joinRoom(selfController().self.name, rejoining)
            Trace.endAsyncSection("socketHandler.joinRoom", joinRoomCookie)

            // Transports are set up only after the join request has returned.
            sfuUtils.setupTransports()
            val completeJoinCookie = Random.nextInt()
            Trace.beginAsyncSection("completeJoinRoom", completeJoinCookie)
            completeJoinRoom(
                deferredTimestamp = deferredTimestamp,
                deferredHandleRoomJoined = deferredHandleRoomJoined
            )
            Trace.endAsyncSection("completeJoinRoom", completeJoinCookie)

        } catch (exception: Exception) {
            // Any failure in joinRoom, transport setup or completeJoinRoom cancels both deferreds,
            // so coroutines awaiting them get a CancellationException instead of waiting forever.
            deferredHandleRoomJoined?.cancel()
            deferredTimestamp?.cancel()
            RtkLogger.error("$logTag: Error on sending join room request", exception)

            eventController.triggerEvent(
                RtkEventType.OnMeetingRoomJoinFailed(MeetingError.JoinRoomFailed())
            )
            // The failure is reported to event listeners first, then to the optional callback.
            onRoomJoinFailed?.invoke(MeetingError.JoinRoomFailed())
        }
    }
}
