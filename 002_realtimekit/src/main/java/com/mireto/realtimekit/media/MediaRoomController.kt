/*
 * Connects a media node's room to the meeting's shared controller container, socket services and
 * internal event stream. Calling init starts the internal-event handling on a dedicated
 * single-thread scope, then registers an event listener and the socket handlers. Room-join results
 * are delivered through stored callbacks, and a waitlist rejection is reported to the pending
 * failure callback on a second single-thread scope.
 */
package com.mireto.realtimekit.media

import com.mireto.realtimekit.internal.media.webrtc.MediaNodeType
import com.mireto.realtimekit.controllers.BaseController
import com.mireto.realtimekit.controllers.IControllerContainer
import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.events.EventListener
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.media.sfu.IRtkSfu
import com.mireto.realtimekit.participants.RtkParticipants
import com.mireto.realtimekit.socket.handlers.MediaNodeSocketHandler
import com.mireto.realtimekit.socket.handlers.RoomSocketHandler
import com.mireto.realtimekit.socket.socketservice.SocketService
import com.mireto.realtimekit.utils.DeadlockDetectingMutex
import java.util.LinkedHashSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

class MediaRoomController(
    controllerContainer: IControllerContainer,
    sfu: MediaNodeType,
    private val socketHandler: MediaNodeSocketHandler,
    private val json: Json,
    private val socketService: SocketService,
    private val roomSocketHandler: RoomSocketHandler,
) : BaseController(controllerContainer), IRoomNodeController, InternalEvents {
    /**
     * Runs on its own thread, so the failure callback is read, invoked and cleared in sequence
     * rather than racing other work launched on this scope.
     */
    private val serialScope = CoroutineScope(newSingleThreadContext("MediaRoomController"))
    /**
     * Prefixed with the node type's name, so each node type gets a distinct tag, which also names
     * the coroutineScope thread.
     */
    internal val logTag = "${sfu.name}MediaRoomController"

    lateinit var rtkParticipants: RtkParticipants

    // The container's SFU helpers are expected to be the full SFU implementation
    internal val sfuUtils: IRtkSfu by lazy {
        // The unchecked cast throws ClassCastException on first access if the container holds
        // another type; lazy means it is evaluated once.
        controllerContainer.sfuUtils as IRtkSfu
    }

    internal val peerId: String
        get() = controllerContainer.metaController.peerId

    /**
     * LinkedHashSet keeps insertion order and drops duplicate peer ids.
     */
    private var activatedProducingPeerIds: MutableSet<String> = LinkedHashSet()

    internal var roomJoined = false
    private var roomJoiningInProgress = false

    private var onRoomJoined: (() -> Unit)? = null
    private var onRoomJoinFailed: ((MeetingError) -> Unit)? = null
    private val coroutineScope = CoroutineScope(newSingleThreadContext(logTag))

    private var onceJoined = false
    private var totalRejoinCount = 0
    private var lastRejoinTime: Instant? = null

    private val transportMutex = DeadlockDetectingMutex()

    override fun init() {
        coroutineScope.launch {
            handleHiveInternalEvents()
        }

        setupMediaListeners()
        handleSocketEvents()
    }

    private fun setupMediaListeners() {
        (controllerContainer.internalEventEmitter as EventEmitter).addListener(object : EventListener {})
    }

    override fun onWaitlistEntryRejected() {
        // The interface must be named explicitly because more than one supertype is involved.
        super<InternalEvents>.onWaitlistEntryRejected()
        serialScope.launch {
            onRoomJoinFailed?.let {
                it(MeetingError.JoinRoomFailed())
                // Cleared after the call, so a repeated rejection does not fire the callback a
                // second time.
                onRoomJoinFailed = null
            }
        }
    }
}
