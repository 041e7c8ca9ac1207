package com.mireto.realtimekit.media

import com.mireto.realtimekit.RealtimeKitClient
import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.events.IEventController
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.media.sfu.IRtkSfu
import com.mireto.realtimekit.media.sfu.IRtkSfuUtils
import com.mireto.realtimekit.meta.IMetaController
import com.mireto.realtimekit.network.IApiClient
import com.mireto.realtimekit.participants.ParticipantController
import com.mireto.realtimekit.participants.RtkParticipants
import com.mireto.realtimekit.platform.IRtkPlatformUtilsProvider
import com.mireto.realtimekit.polls.IPollsController
import com.mireto.realtimekit.self.SelfController
import com.mireto.realtimekit.socket.handlers.MediaNodeSocketHandler
import com.mireto.realtimekit.socket.handlers.RoomSocketHandler
import com.mireto.realtimekit.socket.socketservice.SocketService
import com.mireto.realtimekit.utils.DeadlockDetectingMutex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

/**
 * Internal controller for the media room connection.
 */
class MediaRoomController(
  private val socketHandler: MediaNodeSocketHandler,
  private val json: Json,
  private val socketService: SocketService,
  private val roomSocketHandler: RoomSocketHandler,
  private val metaController: IMetaController,
  private val eventController: IEventController,
  private val internalEventEmitter: EventEmitter<InternalEvents>,
  private val platformUtilsProvider: IRtkPlatformUtilsProvider,
  private val apiClient: IApiClient,
  private val pollsController: IPollsController,
  private val meeting: RealtimeKitClient?,
  private val selfController: () -> SelfController,
  private val participantController: () -> ParticipantController,
  private val sfuUtilsProvider: () -> IRtkSfuUtils,
) : IRoomNodeController, InternalEvents {

  // Single-threaded coroutine scope for serialized operations
  private val serialScope = CoroutineScope(newSingleThreadContext("MediaRoomController"))
  private val logTag = "MediaRoomController"
  /**
   * Must be assigned before first read; reading it earlier throws
   * UninitializedPropertyAccessException.
   */
  lateinit var rtkParticipants: RtkParticipants

  // Lazy-initialized SFU utilities for WebRTC operations
  private val sfuUtils: IRtkSfu by lazy { sfuUtilsProvider() as IRtkSfu }

  // Tracks which peer IDs were activated as producers
  private var activatedProducingPeerIds: MutableSet<String> = mutableSetOf()

  var roomJoined: Boolean = false
    private set

  private var roomJoiningInProgress: Boolean = false

  // Single-threaded coroutine scope for the controller's event handling
  private val coroutineScope = CoroutineScope(newSingleThreadContext(logTag))
  /**
   * Read from metaController on every access, so it follows any change there.
   */
  private val peerId: String get() = metaController.peerId

  // Callbacks for room join lifecycle
  private var onRoomJoined: (() -> Unit)? = null
  private var onRoomJoinFailed: ((MeetingError) -> Unit)? = null

  // Tracks if room has been joined at least once
  private var onceJoined = false
  private var totalRejoinCount = 0

  private var lastRejoinTime: Instant? = null

  // Mutex guarding transport operations
  private val transportMutex = DeadlockDetectingMutex()
  /**
   * serialScope and coroutineScope each have their own thread, so work on one is not ordered
   * against work on the other.
   */
  override fun init() {
    // The launch returns at once, so handleHiveInternalEvents may start after the listener and
    // socket handlers below are registered.
    coroutineScope.launch {
      handleHiveInternalEvents()
    }
    setupMediaListeners()
    handleSocketEvents()
  }
  private fun setupMediaListeners() {
    val eventListener = object : InternalEvents {}
    internalEventEmitter.addListener(eventListener)
  }

  override fun onWaitlistEntryRejected() {
    // Runs on serialScope's single thread, so reading and clearing onRoomJoinFailed happen in one
    // task and cannot interleave with other serialScope work.
    serialScope.launch {
      onRoomJoinFailed?.let { callback ->
        callback(MeetingError.JoinRoomFailed())
        // Clearing the callback after it runs makes it fire at most once, so a repeated rejection
        // does nothing until a new callback is set.
        onRoomJoinFailed = null
      }
    }
  }

}
