/*
 * Manages this client's place in the media room. It joins the room socket, then the media node,
 * sets up SFU transports, and turns join responses and media-node broadcasts into participant,
 * producer, consumer and self state. joinRoom sends JOIN_ROOM and handles the waitlist and
 * livestream-viewer paths; otherwise it runs joinMediaRoom under transportMutex, which ends in
 * completeJoinRoom. Broadcast listeners registered by init mostly ignore events until roomJoined
 * is true. Rejoin and transport events from sfuUtils.observerFlow feed reJoinRoom and
 * reconnectTransport, which share the flags roomJoined, roomJoiningInProgress and onceJoined with
 * the join code, and rtkParticipants must be assigned before any join or broadcast runs.
 */
package com.mireto.realtimekit.media

import com.mireto.realtimekit.RealtimeKitClient
import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.events.IEventController
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.events.RtkEventType
import com.mireto.realtimekit.internal.media.webrtc.SfuMediaEvents
import com.mireto.realtimekit.internal.media.webrtc.consumer.Consumer
import com.mireto.realtimekit.internal.media.webrtc.device.Direction
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerId
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerState
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerType
import com.mireto.realtimekit.internal.media.webrtc.transport.Transport
import com.mireto.realtimekit.media.sfu.IRtkSfu
import com.mireto.realtimekit.media.sfu.IRtkSfuUtils
import com.mireto.realtimekit.meta.IMetaController
import com.mireto.realtimekit.models.RtkMeetingType
import com.mireto.realtimekit.network.IApiClient
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.participants.ParticipantController
import com.mireto.realtimekit.participants.PeerWithPriority
import com.mireto.realtimekit.participants.RtkParticipants
import com.mireto.realtimekit.platform.IRtkPlatformUtilsProvider
import com.mireto.realtimekit.polls.IPollsController
import com.mireto.realtimekit.self.RtkSelfParticipant
import com.mireto.realtimekit.self.SelfController
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.MeetingPeerFlags
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.MeetingPeerMetadata
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketStageStatus
import com.mireto.realtimekit.socket.handlers.MediaNodeSocketHandler
import com.mireto.realtimekit.socket.handlers.RoomSocketHandler
import com.mireto.realtimekit.socket.handlers.RoomStageState
import com.mireto.realtimekit.socket.socketservice.RoomSocketEvent
import com.mireto.realtimekit.socket.socketservice.SocketService
import com.mireto.realtimekit.socket.socketservice.SocketServiceEventListener
import com.mireto.realtimekit.stage.StageStatus
import com.mireto.realtimekit.utils.DeadlockDetectingMutex
import com.mireto.realtimekit.utils.JsonUtils.decodeFromByteString
import com.mireto.realtimekit.utils.JsonUtils.getPrimitiveValue
import com.mireto.realtimekit.utils.Result
import com.mireto.realtimekit.utils.RtkUtils
import com.mireto.realtimekit.utils.Trace
import com.mireto.realtimekit.waitingroom.WaitListStatus
import com.shepeliev.webrtckmp.MediaStreamTrackKind
import com.shepeliev.webrtckmp.RtpTransceiverDirection
import com.shepeliev.webrtckmp.VideoTrack
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import media.ProducerKind
import media.edge.GlobalPeerPinningBroadcastResponse
import media.edge.MediaRoomTerminationBroadcastResponse
import media.edge.PeerJoinCompleteResponse
import media.edge.PeerLeaveBroadcastResponse
import media.edge.PeerProducerCloseBroadcastResponse
import media.edge.PeerProducerCreateBroadcastResponse
import media.edge.PeerProducerToggleBroadcastResponse
import media.edge.RoomParticipants
import media.edge.SelectedPeersDiffResponse
import media.edge.SelectedPeersResponse
import socket.room.BroadcastMessage
import socket.room.JoinRoomRequest
import socket.room.Peer
import socket.room.PeerInfoResponse
import socket.room.RoomInfoResponse
import socket.room.StageType

/**
 * Internal controller for the media room connection.
 */
@Suppress("TooManyFunctions", "LargeClass")
internal class MediaRoomController(
  internal val socketHandler: MediaNodeSocketHandler,
  private val json: Json,
  private val socketService: SocketService,
  internal val roomSocketHandler: RoomSocketHandler,
  private val metaController: IMetaController,
  private val eventController: IEventController,
  private val internalEventEmitter: EventEmitter<InternalEvents>,
  private val platformUtilsProvider: IRtkPlatformUtilsProvider,
  private val apiClient: IApiClient,
  internal val pollsController: IPollsController,
  private val meeting: RealtimeKitClient?,
  internal val selfController: () -> SelfController,
  internal val participantController: () -> ParticipantController,
  private val sfuUtilsProvider: () -> IRtkSfuUtils,
) : IRoomNodeController, InternalEvents {

  // Single-threaded coroutine scope for serialized operations
  private val serialScope = CoroutineScope(newSingleThreadContext("MediaRoomController"))
  /**
   * Prefix for every log line written by this controller; it also names the thread of
   * coroutineScope.
   */
  internal val logTag = "MediaRoomController"
  /**
   * Read by getProducerById, getAllProducersForPeer, addProducerToParticipant, completeJoinRoom
   * and the broadcast listeners; being lateinit, any of them throws
   * UninitializedPropertyAccessException if it runs before this is assigned.
   */
  lateinit var rtkParticipants: RtkParticipants

  // Lazy-initialized SFU utilities for WebRTC operations
  internal val sfuUtils: IRtkSfu by lazy { sfuUtilsProvider() as IRtkSfu }

  // Tracks which peer IDs were activated as producers
  private var activatedProducingPeerIds: MutableSet<String> = mutableSetOf()

  /**
   * Set true at the end of completeJoinRoom and joinMediaRoomInternal and set false only in
   * leaveMediaRoomExt; most broadcast listeners return early while it is false.
   */
  var roomJoined: Boolean = false
    private set

  /**
   * Set at the start of joinMediaRoom, joinMediaRoomInternal and reJoinRoom and cleared when a
   * join completes; while set, non-forced Rejoin events are refused and reconnectTransport does
   * nothing unless roomJoined is also true.
   */
  private var roomJoiningInProgress: Boolean = false

  // Single-threaded coroutine scope for the controller's event handling
  private val coroutineScope = CoroutineScope(newSingleThreadContext(logTag))
  /**
   * Read from metaController on every access, so listeners compare against the current id when
   * they skip broadcasts about this client.
   */
  internal val peerId: String get() = metaController.peerId

  // Callbacks for room join lifecycle
  private var onRoomJoined: (() -> Unit)? = null
  /**
   * Both callbacks are stored by joinRoom only when no earlier callback is pending, and each is
   * nulled after it fires, so each join attempt reports success or failure to its callback at most
   * once through these fields.
   */
  private var onRoomJoinFailed: ((MeetingError) -> Unit)? = null

  /**
   * Lets the termination broadcast through even after roomJoined has gone back to false.
   */
  // Tracks if room has been joined at least once
  private var onceJoined = false
  /**
   * Counts every accepted Rejoin event, forced or not; nothing in this class lowers it, so the
   * limit applies over the whole life of the controller.
   */
  private var totalRejoinCount = 0

  /**
   * Updated only when reJoinRoom actually proceeds, so calls skipped by the throttle do not push
   * the window forward.
   */
  private var lastRejoinTime: Instant? = null

  // Mutex guarding transport operations
  private val transportMutex = DeadlockDetectingMutex()
  /**
   * Must run before any join: it starts collecting SFU events on coroutineScope and registers the
   * media-node broadcast listeners, so events arriving during the join are already routed.
   */
  override fun init() {
    coroutineScope.launch {
      handleHiveInternalEvents()
    }
    setupMediaListeners()
    handleSocketEvents()
  }
  /**
   * The registered listener is an anonymous InternalEvents object that overrides nothing, so every
   * event it receives runs the interface's default bodies.
   */
  private fun setupMediaListeners() {
    val eventListener = object : InternalEvents {}
    internalEventEmitter.addListener(eventListener)
  }

  /**
   * Runs on serialScope; fires the pending failure callback with JoinRoomFailed and clears it, so
   * a second rejection, or one that arrives after the callback was already used, does nothing.
   */
  override fun onWaitlistEntryRejected() {
    serialScope.launch {
      onRoomJoinFailed?.let { callback ->
        callback(MeetingError.JoinRoomFailed())
        onRoomJoinFailed = null
      }
    }
  }


    /**
     * Joins the room socket first, then either stops at the waitlist, finishes as a livestream
     * viewer without media, or joins the media node under transportMutex; errors raised before
     * joinMediaRoom are reported here, while joinMediaRoom reports its own.
     */
    override suspend fun joinRoom(
        onRoomJoined: (() -> Unit)?,
        onRoomJoinFailed: ((MeetingError) -> Unit)?
    ) {
        // Emitted before any check or request, so listeners see a start event even for attempts
        // that fail at once.
        eventController.triggerEvent(RtkEventType.OnMeetingRoomJoinStarted)

        if (this.onRoomJoined == null) this.onRoomJoined = onRoomJoined
        if (this.onRoomJoinFailed == null) this.onRoomJoinFailed = onRoomJoinFailed

        val peerId = metaController.peerId
        val self = selfController().self
        val name = self.name
        val userId = self.userId
        val participantId = self.customParticipantId
        val picture = self.picture

        try {
            // roomUuid is cleared before the request is built, so the JoinRoomRequest carries the
            // cleared value and not one left from an earlier join.
            metaController.roomUuid = ""
            val peer = Peer(peerId, userId, name, custom_participant_id = participantId, picture = picture)
            val joinRoomPayload = JoinRoomRequest(peer = peer, room_uuid = metaController.roomUuid)
            // A null response is turned into an exception so that it takes the same failure path
            // as a decode or socket error.
            val response = socketService.request(RoomSocketEvent.JOIN_ROOM.id, JoinRoomRequest.ADAPTER.encode(joinRoomPayload))

            if (response == null) {
                RtkLogger.error("$logTag::joinRoom::socket response is null")
                throw Exception("Failed to join room")
            }

            RtkLogger.debug("$logTag::join to socket room")

            val joinRoomResponse = PeerInfoResponse.ADAPTER.decode(response)
            // A response without a peer or without a stage_type leaves self OFF_STAGE.
            val internalSelfStageStatus = joinRoomResponse.peer?.stage_type?.toRealtimeKitStageStatus() ?: StageStatus.OFF_STAGE
            selfController().self._stageStatus = internalSelfStageStatus

            // A missing waitlisted field counts as not waitlisted.
            val isWaitlisted = joinRoomResponse.peer?.waitlisted == true

            // A waitlisted client gets no socket or media join here; connectMedia lets a WAITING
            // self through its guard so the join can run later.
            if (isWaitlisted) {
                RtkLogger.info("$logTag::joinRoom::self is waitlisted")
                selfController().self._waitListStatus = WaitListStatus.WAITING
                selfController().emitEvent { onWaitListStatusUpdate(WaitListStatus.WAITING) }
            } else {
                selfController()._socketJoined = true
                metaController.socketJoined = true

                // If meeting is livestream and self is not staged
                if (metaController.meetingType == RtkMeetingType.LIVESTREAM) {
                    val selfStageStatus = selfController().self.stageStatus
                    if (selfStageStatus != StageStatus.ON_STAGE) {
                        selfController()._roomJoined = true
                        metaController.roomJoined = true

                        onLivestreamJoinedAsViewer(selfStageStatus)
                        return
                    }
                }

                // Both tasks start on coroutineScope before the lock is taken, so they run while
                // the media node join is in progress; completeJoinRoom awaits them later.
                val timestampTask = coroutineScope.async {
                    loadMeetingStartedTimestamp()
                }
                val participantTask = coroutineScope.async {
                    participantController().handleSocketServiceRoomJoined()
                }
                // The lock keeps this join from overlapping with reconnectTransport, reJoinRoom
                // and joinMediaRoomExt, which take the same mutex.
                transportMutex.withLock {
                    joinMediaRoom(deferredTimestamp = timestampTask, deferredHandleRoomJoined = participantTask)
                }
            }
        } catch (ex: Exception) {
            // Failure here passes the callback argument straight to the caller; the stored field
            // is left as it was.
            RtkLogger.error("$logTag::joinRoom", ex)
            eventController.triggerEvent(RtkEventType.OnMeetingRoomJoinFailed(MeetingError.JoinRoomFailed()))
            onRoomJoinFailed?.invoke(MeetingError.JoinRoomFailed())
        }
    }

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
        // Old transports are torn down and the activated-peer set is cleared before the node join,
        // so a rejoin starts from no transports and no activated peers.
        sfuUtils.destroyTransports()
        reset()
        roomJoiningInProgress = true

        try {
            // Each trace section gets a random cookie so its begin and end calls match up, even
            // when sections with the same name overlap.
            val joinRoomCookie = Random.nextInt()
            Trace.beginAsyncSection("socketHandler.joinRoom", joinRoomCookie)
            socketHandler.joinRoom(selfController().self.name, rejoining)
            Trace.endAsyncSection("socketHandler.joinRoom", joinRoomCookie)

            // Transports are created only after the media node join returned without throwing.
            sfuUtils.setupTransports()
            val completeJoinCookie = Random.nextInt()
            Trace.beginAsyncSection("completeJoinRoom", completeJoinCookie)
            completeJoinRoom(
                deferredTimestamp = deferredTimestamp,
                deferredHandleRoomJoined = deferredHandleRoomJoined
            )
            Trace.endAsyncSection("completeJoinRoom", completeJoinCookie)

        } catch (exception: Exception) {
            // The pending timestamp and participant tasks are cancelled so they do not keep
            // running after a failed join.
            deferredHandleRoomJoined?.cancel()
            deferredTimestamp?.cancel()
            RtkLogger.error("$logTag: Error on sending join room request", exception)

            eventController.triggerEvent(
                RtkEventType.OnMeetingRoomJoinFailed(MeetingError.JoinRoomFailed())
            )
            onRoomJoinFailed?.invoke(MeetingError.JoinRoomFailed())
        }
    }

    /**
     * Finishes a media join. It fetches stage state and the peer-join response in parallel,
     * publishes the participants and the pin, marks the room joined, emits onRoomJoined, then
     * registers the existing producers and starts consumers for them. The pending callback fires
     * only after polls have loaded.
     */
    private suspend fun completeJoinRoom(
        deferredTimestamp: Deferred<Result<Unit, Exception>?>?,
        deferredHandleRoomJoined: Deferred<Unit>?
    ) {
        try {
            val cookie1 = Random.nextInt()
            // Both async blocks start before either await, so the stage-state and peer-join
            // requests run at the same time on coroutineScope; the stage state may come back null.
            val deferredStageState = coroutineScope.async(block = MediaRoomControllerCompleteJoinRoomDeferredStageStateClosure(cookie1, this))

            val cookie2 = Random.nextInt()
            val deferredPeerJoin = coroutineScope.async(block = MediaRoomControllerCompleteJoinRoomDeferredPeerJoinClosure(cookie2, this))

            val roomStageState = deferredStageState.await()
            val peerJoinResponse = deferredPeerJoin.await()

            val cookie3 = Random.nextInt()
            // Polls start loading only after both results are in, and they are awaited just before
            // the success callback.
            val deferredLoadPolls = coroutineScope.async(block = MediaRoomControllerCompleteJoinRoomDeferredLoadPollsClosure(cookie3, this))

            selfController()._roomJoined = true

            metaController.roomJoined = true

            // Self counts as OFF_STAGE when the stage state is null or does not list the user.
            val selfStageStatus = if (roomStageState != null) {
                roomStageState.getParticipantWebSocketStageStatus(selfController().self.userId)
            } else {
                null
            } ?: WebSocketStageStatus.OFF_STAGE

            // Participants are converted with empty metadata and default flags; see
            // toWebSocketMeetingPeerUser.
            val oldSocketPeerModels = peerJoinResponse.participants.map {
                it.toWebSocketMeetingPeerUser(roomStageState)
            }

            // Only the first pinned id is used: a list of a and b pins a, and an empty or missing
            // list passes null.
            val pinnedPeerId = peerJoinResponse.room_state?.pinned_peer_ids?.firstOrNull()

            // Waits for handleSocketServiceRoomJoined, started in joinRoom, before handing peers
            // to handleRoomJoined; on the rejoin path no task is passed and there is nothing to
            // wait for.
            deferredHandleRoomJoined?.await()

            val cookie4 = Random.nextInt()
            Trace.beginAsyncSection(
                methodName = "completeJoinRoom.handleRoomJoined",
                cookie = cookie4
            )
            participantController().handleRoomJoined(peers = oldSocketPeerModels)
            Trace.endAsyncSection(
                methodName = "completeJoinRoom.handleRoomJoined",
                cookie = cookie4
            )
            val cookie5 = Random.nextInt()
            Trace.beginAsyncSection(
                methodName = "completeJoinRoom.onPinPeer",
                cookie = cookie5
            )
            participantController().onPinPeer(pinnedPeerId = pinnedPeerId)
            Trace.endAsyncSection(
                methodName = "completeJoinRoom.onPinPeer",
                cookie = cookie5
            )

            // The flags flip before onRoomJoined is emitted, so broadcast listeners accept events
            // from this point on.
            roomJoiningInProgress = false
            roomJoined = true
            onceJoined = true

            // share tracks in background
            val cookieShareTracks = Random.nextInt()
            // Track sharing starts in the background and is awaited only after onRoomJoined is
            // emitted, so listeners are not held up by producer creation.
            val deferredShareTracks = coroutineScope.async(
                block = MediaRoomControllerCompleteJoinRoomDeferredShareTracksClosure(cookieShareTracks, this)
            )

            val cookie6 = Random.nextInt()
            Trace.beginAsyncSection(
                methodName = "completeJoinRoom.onRoomJoined",
                cookie = cookie6
            )

            internalEventEmitter.emitEvent {
                it.onRoomJoined(oldSocketPeerModels, pinnedPeerId, selfStageStatus)
            }

            Trace.endAsyncSection(
                methodName = "completeJoinRoom.onRoomJoined",
                cookie = cookie6
            )

            deferredShareTracks.await()

            // Selected peers come from the join response; a missing list is sent as empty, while
            // compulsory peers may be passed as null.
            participantController().onSelectedPeers(
                peerJoinResponse.selected_peers?.audio_peers ?: emptyList(),
                peerJoinResponse.selected_peers?.compulsory_peers,
            )

            // The public joined event is sent only when a meeting object was supplied to this
            // controller.
            meeting?.let {
                eventController.triggerEvent(
                    RtkEventType.OnMeetingRoomJoined(
                        selfController().self,
                        it,
                        selfController().self.permissions
                    )
                )
            }

            // A failed timestamp load is only logged; the join still counts as a success.
            when (val timestampSuccess = deferredTimestamp?.await()) {
                is Result.Failure -> {
                    RtkLogger.error(
                        "$logTag::joinRoom::failed to load meeting started timestamp",
                        timestampSuccess.value as Throwable
                    )
                }

                else -> {}
            }

            // Sent after the timestamp task has been awaited, so the meta update carries whatever
            // timestamp that load stored.
            eventController.triggerEvent(
                RtkEventType.OnMetaUpdate(
                    meetingId = metaController.meetingId,
                    meetingTitle = metaController.meetingTitle,
                    meetingStartedTimestamp = metaController.meetingStatedTimestamp,
                    meetingType = metaController.meetingType.name,
                    designToken = metaController.designToken
                )
            )

            // Producers listed in the join response are attached to their participants. Any kind
            // other than AUDIO becomes "video", and producers of peers not in
            // rtkParticipants.joined are dropped with a warning.
            peerJoinResponse.participants.forEach { peer ->
                peer.producer_states.forEach { state ->
                    val producerState = ProducerState(
                        producerId = ProducerId(state.producer_id),
                        producingPeerId = peer.peer_id,
                        producingTransportId = state.producing_transport_id ?: "",
                        kind = if (state.kind == ProducerKind.AUDIO) "audio" else "video",
                        paused = state.pause,
                        screenShare = state.screen_share,
                        mimeType = state.mime_type ?: ""
                    )
                    addProducerToParticipant(producerState)
                }
            }

            // Gathers every producer of every joined participant, including any that broadcasts
            // registered earlier.
            val producersToConsume = rtkParticipants.joined.flatMap {
                it.producers.values
            }

            RtkLogger.info("$logTag: producersToConsume: $producersToConsume")

            // Consumer creation is launched and not awaited, so the join completes without waiting
            // for consumers.
            coroutineScope.launch {
                sfuUtils.handleNewConsumer(producersToConsume)
            }

            val cookie = Random.nextInt()
            Trace.beginAsyncSection(
                methodName = "completeJoinRoom.refreshGridParticipants",
                cookie = cookie
            )
            participantController().refreshGridParticipants()
            Trace.endAsyncSection(
                methodName = "completeJoinRoom.refreshGridParticipants",
                cookie = cookie
            )

            // Polls must finish loading before the success callback fires.
            deferredLoadPolls.await()

            RtkLogger.info("$logTag: Join room completed")

            onRoomJoined?.invoke()
            onRoomJoined = null
        } catch (ex: Exception) {
            RtkLogger.error("$logTag: join room failed", ex)
            eventController.triggerEvent(
                RtkEventType.OnMeetingRoomJoinFailed(
                    MeetingError.JoinRoomFailed()
                ))
            onRoomJoinFailed?.invoke(MeetingError.JoinRoomFailed())
            onRoomJoinFailed = null
        }
    }

    /**
     * Rejoins at most once per five seconds. For example, with the last rejoin at 0 s, a call at
     * 3.2 s (3200 ms, less than 5000) is dropped without any log, and a call at 5.0 s proceeds. It
     * passes no tasks, so completeJoinRoom skips those waits.
     */
    suspend fun reJoinRoom() {
        val now = Clock.System.now()

        // check if atleast 5 seconds has passed since last rejoin
        if (lastRejoinTime == null || (now - lastRejoinTime!!).inWholeMilliseconds >= 5000) {
            roomJoiningInProgress = true
            reset()
            lastRejoinTime = now
            transportMutex.withLock {
                joinMediaRoom(true)
            }
        }
    }

    /**
     * Scans the producers of every joined participant and returns the first one whose id matches,
     * or null.
     */
    private fun getProducerById(producerId: String): ProducerState? {
        return rtkParticipants.joined.flatMap { it.producers.values }.find { it.producerId.value == producerId }
    }

    /**
     * Returns an empty list when the peer is not among the joined participants.
     */
    private fun getAllProducersForPeer(peerId: String): List<ProducerState> {
        return rtkParticipants.joined.find { it.id == peerId }?.producers?.values?.toList() ?: emptyList()
    }

    /**
     * Producers are keyed by ProducerType.fromState, so a new producer of the same type replaces
     * the one stored before it; a producer for an unknown peer is logged and dropped.
     */
    fun addProducerToParticipant(state: ProducerState) {
        val existingParticipant =
            rtkParticipants.joined.find { it.id == state.producingPeerId }
                ?: run {
                    RtkLogger.warn("$logTag: createConsumer: participant not found")
                    return
                }
        val type = ProducerType.fromState(state)
        existingParticipant.producers[type] = state
    }

    /**
     * Routes media node broadcasts to participant, self and SFU state. Each handler catches and logs
     * its own exceptions, so a malformed payload or a missing producer_state only drops that one
     * event.
     */
    // Registers the media node broadcast listeners and routes their events to the
    // participant, self and SFU state.
    private fun handleSocketEvents() {
        // This listener has no roomJoined check of its own; the payload is passed as is to the
        // launched block.
        val onPeerJoinedBroadcast: SocketServiceEventListener = object : SocketServiceEventListener {


            override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                coroutineScope.launch(block = MediaRoomControllerHandleSocketEventsOnPeerJoinedBroadcastOnEventClosure1x1(this@MediaRoomController, payload))
            }

        }

        val onPeerProducerCreateBroadcast: SocketServiceEventListener = object : SocketServiceEventListener {
            override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                try {
                    // The roomJoined check sits inside the try, so early broadcasts return
                    // quietly.
                    if (!roomJoined) return
                    val peerProducerCreateMsg = PeerProducerCreateBroadcastResponse.ADAPTER.decode(payload!!)
                    // Broadcasts about this client's own producers are ignored.
                    if (peerProducerCreateMsg.participant_id == peerId) return

                    val producerState = peerProducerCreateMsg.producer_state
                    RtkLogger.info(("$logTag: Producer created broadcast: "
                            ) + peerProducerCreateMsg.participant_id + "Producer id: " + producerState?.producer_id)

                    // A missing participant is only logged here; addProducerToParticipant then
                    // drops the producer, but the launched block below still runs with it.
                    var participant = rtkParticipants.joined.firstOrNull() { it.id == peerProducerCreateMsg.participant_id }
                    if (participant == null) {
                        RtkLogger.info(
                            "Peer not found for producer " + producerState?.producer_id + " "
                        )
                    }

                    // A null producer_state makes the non-null assertion throw, and the catch
                    // below logs it.
                    val producer = com.mireto.realtimekit.internal.media.webrtc.producer.ProducerState(
                        producerId=ProducerId(producerState!!.producer_id),
                        producingTransportId = producerState.producing_transport_id ?: "",
                        kind = if (producerState.kind == ProducerKind.AUDIO) "audio" else "video",
                        paused = producerState.pause,
                        screenShare = producerState.screen_share,
                        mimeType = producerState.mime_type ?: "",
                        producingPeerId = peerProducerCreateMsg.participant_id
                    )
                    RtkLogger.info("$logTag: Producer meta ${producer.kind}")
                    addProducerToParticipant(producer)
                    // The launched block gets the same producer object that was just registered.
                    coroutineScope.launch(block = MediaRoomControllerHandleSocketEventsOnPeerProducerCreateBroadcastOnEventClosure1x1(this@MediaRoomController, producer))
                } catch (e: Exception) {
                    RtkLogger.info("$logTag: Error in peer producer create broadcast $e")
                }
            }
        }

        val onPeerProducerToggleBroadcast: SocketServiceEventListener = object : SocketServiceEventListener {
            override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                // Checked before the try, so nothing is decoded while the room is not joined.
                if (!roomJoined) return

                try {

                    val peerProducerToggleMsg = PeerProducerToggleBroadcastResponse.ADAPTER.decode(payload!!)
                    val msgProducerState = peerProducerToggleMsg.producer_state

                    // AUDIO maps to Audio and anything else, including a missing state, maps to
                    // Video.
                    val kind = if (msgProducerState?.kind == ProducerKind.AUDIO)
                        MediaStreamTrackKind.Audio else MediaStreamTrackKind.Video

                    // For this client, only pause events are acted on: a block is launched when
                    // the matching local flag is still enabled, and then the method returns. A
                    // resume for self carries on to the shared path below.
                    if (peerProducerToggleMsg.participant_id == peerId) {
                        if (msgProducerState!!.pause) {
                            when (kind) {
                                MediaStreamTrackKind.Audio -> {
                                    if (selfController().self._audioEnabled)
                                        coroutineScope.launch(block = MediaRoomControllerHandleSocketEventsOnPeerProducerToggleBroadcastOnEventClosure1x1(this@MediaRoomController))
                                }

                                MediaStreamTrackKind.Video -> {
                                    if (selfController().self._videoEnabled) coroutineScope.launch(block = MediaRoomControllerHandleSocketEventsOnPeerProducerToggleBroadcastOnEventClosure1x2(this@MediaRoomController))
                                }

                            }
                            return
                        }
                    }
                    RtkLogger.info(
                        "$logTag: Producer toggle broadcast: ${peerProducerToggleMsg.participant_id} producer id: ${msgProducerState?.producer_id}"
                    )

                    val participant = rtkParticipants.joined.firstOrNull { it.id == peerProducerToggleMsg.participant_id } ?: return

                    // Only audio producers raise mute and unmute callbacks; a video toggle only
                    // updates the producer and consumer state.
                    if (msgProducerState!!.kind == ProducerKind.AUDIO) {
                        if (msgProducerState.pause) {
                            participantController().onPeerAudioMuted(participant.id)
                        } else {
                            participantController().onPeerAudioUnmuted(participant.id)
                        }
                    }

                    val producer = getProducerById(msgProducerState.producer_id)
                    if (producer != null) {
                        // The stored producer is updated in place, so later calls to activatePeers
                        // see the new paused value.
                        producer.paused = msgProducerState.pause
                    }


                    // Consumers must match both producer id and kind; only those whose paused flag
                    // differs from the broadcast are changed.
                    val consumers = sfuUtils.consumers.values.filter {
                        it.producerId?.value == msgProducerState.producer_id && it.kind === kind
                    }

                    consumers.forEach { consumer ->
                        if (consumer.paused != msgProducerState.pause) {
                            RtkLogger.info(
                                "$logTag: Consumer ${consumer.id} state mismatch, changing pause state ${consumer.paused} to ${msgProducerState.pause}"
                            )
                            // Each mismatch launches its block in a new scope on
                            // Dispatchers.Default, outside the controller's single-threaded
                            // scopes.
                            CoroutineScope(Dispatchers.Default).launch(
                                block = MediaRoomControllerHandleSocketEventsOnPeerProducerToggleBroadcastOnEventClosure1x3x1(this@MediaRoomController, consumer, msgProducerState)
                            )
                        }
                    }

                } catch (e: Exception) {
                    RtkLogger.info("$logTag: Error in producer toggle broadcast handler $e")
                }
            }

        }

        // Carries the full selected-peer list, and it is handed on without further checks.
        val onSelectedPeer: SocketServiceEventListener = object : SocketServiceEventListener {
            override fun onEvent(event: Int, topic: String?, data: ByteArray?) {
                if (!roomJoined) return
                try {
                    val res = SelectedPeersResponse.ADAPTER.decode(data!!)
                    RtkLogger.info("$logTag: Selected peers: ${res.audio_peers} ${res.compulsory_peers}")
                    participantController().onSelectedPeers(res.audio_peers, res.compulsory_peers)

                } catch (e: Exception) {
                    RtkLogger.info("$logTag: Error in selected peer $e")
                }
            }

        }

        // Carries only changed entries; each becomes a PeerWithPriority holding its id and
        // priority.
        val onSelectedPeerDiff: SocketServiceEventListener = object : SocketServiceEventListener {
            override fun onEvent(event: Int, topic: String?, data: ByteArray?) {
                if (!roomJoined) return
                try {
                    val resDiff = SelectedPeersDiffResponse.ADAPTER.decode(data!!).entries
                    val peerIdsWithPriorities = resDiff.map {
                        PeerWithPriority(it.peer_id, it.priority)
                    }

                    participantController().onSelectedPeersDiff(peerIdsWithPriorities)

                } catch (e: Exception) {
                    RtkLogger.info("$logTag: Error in selected peer diff $e")
                }

            }

        }

        // The log runs before the roomJoined check, so every leave broadcast is logged, even
        // ignored ones.
        val onPeerLeaveBroadcast: SocketServiceEventListener = object : SocketServiceEventListener {
            override fun onEvent(event: Int, subtopic: String?, data: ByteArray?) {
                RtkLogger.info("$logTag::onPeerLeaveBroadcast")
                if (!roomJoined) return
                try {
                    val peerLeaveMsg = PeerLeaveBroadcastResponse.ADAPTER.decode(data!!)
                    val participantId = peerLeaveMsg.participant_id
                    if (participantId == peerId) return
                    RtkLogger.info("$logTag: Peer left broadcast: $participantId")
                    // runBlocking holds the socket callback thread until the block for this
                    // participant completes.
                    runBlocking(block = MediaRoomControllerHandleSocketEventsOnPeerLeaveBroadcastOnEventClosure1x1(this@MediaRoomController, participantId))

                } catch (e: Exception) {
                    RtkLogger.info("$logTag: Error in peer left broadcast $e")
                }
            }

        }

        // Broadcasts about this client's own producers are ignored.
        val onPeerProducerCloseBroadcast: SocketServiceEventListener = object : SocketServiceEventListener {
            override fun onEvent(event: Int, topic: String?, data: ByteArray?) {

                if (!roomJoined) return
                try {
                    val peerProducerClosedMsg = PeerProducerCloseBroadcastResponse.ADAPTER.decode(data!!)
                    if (peerProducerClosedMsg.participant_id == peerId) return
                    val msgProducerState = peerProducerClosedMsg.producer_state

                    RtkLogger.info("$logTag: Producer closed broadcast ${peerProducerClosedMsg.participant_id}")

                    val producerId = msgProducerState!!.producer_id
                    val consumers = sfuUtils.consumers.values.filter { it -> it.producerId?.value == producerId }
                    // Only the first consumer found for the producer is used, and a null id is
                    // still passed to the block below.
                    val consumerId = consumers.firstOrNull()?.id

                    if (consumerId == null) {
                        RtkLogger.info("$logTag: No consumer found for producer: $producerId")
                    }

                    RtkLogger.info("$logTag: Closing consumer ${consumerId ?: "null"} for $producerId")
                    runBlocking(block = MediaRoomControllerHandleSocketEventsOnPeerProducerCloseBroadcastOnEventClosure1x1(consumerId, this@MediaRoomController))

                    // The screen-share-ended callback is raised only for screen-share producers
                    // whose participant is still joined.
                    if (msgProducerState.screen_share) {
                        val participant = rtkParticipants.joined.firstOrNull { it.id == peerProducerClosedMsg.participant_id }
                        if (participant != null) {
                            rtkParticipants.joined.firstOrNull { it.id == peerProducerClosedMsg.participant_id }?.let { participantController().onPeerScreenSharedEnded(it) }
                        }
                    }

                    RtkLogger.info("$logTag: Closed consumer ${consumerId ?: "null"}")

                } catch (e: Exception) {
                    RtkLogger.info("$logTag: Error on Producer close broadcast $e")
                }

            }

        }

        // A null payload and a null or blank participant_id both result in onPinPeer(null).
        val onGlobalPeerPinBroadcast: SocketServiceEventListener = object : SocketServiceEventListener {
            override fun onEvent(event: Int, subtopic: String?, data: ByteArray?) {
                if (!roomJoined) return
                try {
                    val peerId = if (data != null) {
                        GlobalPeerPinningBroadcastResponse
                            .ADAPTER
                            .decode(data).participant_id
                            .takeIf { !it.isNullOrBlank() }
                    } else null

                    RtkLogger.info("$logTag: Pinning peerId: $peerId")
                    participantController().onPinPeer(peerId)

                } catch (e: Exception) {
                    RtkLogger.info("$logTag: Error on global peer pin broadcast $e")
                }
            }

        }

        // There is no roomJoined check here. Only top-level primitive fields are kept: a payload
        // holding a = 1 and an object under b yields a map with just a. A payload that is not a
        // JSON object makes jsonObject throw IllegalArgumentException, which is caught and logged.
        val onBroadcastMessage: SocketServiceEventListener = object : SocketServiceEventListener {
            override fun onEvent(event: Int, subtopic: String?, data: ByteArray?) {
                try {
                    data?.let { payload ->
                        val res = BroadcastMessage.ADAPTER.decode(payload)
                        val payloadJsonElement = json.decodeFromByteString(res.payload)
                        val jsonObject = payloadJsonElement.jsonObject
                        val payload = HashMap<String, Any>().apply {
                            for ((key, value) in jsonObject) {
                                val primitiveValue = (value as? JsonPrimitive)?.let { it.getPrimitiveValue() } ?: continue
                                put(key, primitiveValue)
                            }
                        }
                        participantController().emitEvent { it.onNewBroadcastMessage(res.type, payload) }
                    }
                } catch (e: Exception) {
                    RtkLogger.error("$logTag: Error in broadcast message $e")
                }
            }
        }

        val onMediaRoomTerminationBroadcast: SocketServiceEventListener = object : SocketServiceEventListener {
            override fun onEvent(event: Int, subtopic: String?, data: ByteArray?) {
                // Passes when either flag is set; leaveMediaRoomExt clears both, so after a leave
                // the broadcast is ignored.
                if (!roomJoined && !onceJoined) return
                try {
                    val reason = MediaRoomTerminationBroadcastResponse.ADAPTER.decode(data!!).reason
                    RtkLogger.info("$logTag: media hub terminated with reason: $reason")
                    coroutineScope.launch(block = MediaRoomControllerHandleSocketEventsOnMediaRoomTerminationBroadcastOnEventClosure1x1(this@MediaRoomController))
                } catch (e: Exception) {
                    RtkLogger.error("$logTag: failed to handle MediaRoomTerminationBroadcastResponse", e)
                }
            }
        }

        // The listeners are passed by position, so their order must match the parameter order of
        // subscribeToBroadcasts.
        socketHandler.subscribeToBroadcasts(
            onPeerJoinedBroadcast,
            onPeerProducerCreateBroadcast,
            onPeerProducerToggleBroadcast,
            onSelectedPeer,
            onSelectedPeerDiff,
            onPeerLeaveBroadcast,
            onPeerProducerCloseBroadcast,
            onGlobalPeerPinBroadcast,
            onBroadcastMessage,
            onMediaRoomTerminationBroadcast
        )
    }

    /**
     * Closes every consumer belonging to the listed peers and removes those peers from the
     * activated set; ids with no consumer add nothing.
     */
    override suspend fun closeConsumers(peers: List<String>) {
        val consumerIds = sfuUtils.consumers.values.filter { peers.contains(it.peerId) }.map { it.id }
        peers.forEach { activatedProducingPeerIds.remove(it) }
        sfuUtils.closeConsumers(consumerIds)
    }

    /**
     * Both kick calls go straight to the SFU socket handler, with no check on the join state.
     */
    override suspend fun kickPeer(peerId: String) {
        sfuUtils.sfuSocketHandler.kickPeer(peerId)
    }

    override suspend fun kickAll() {
        sfuUtils.sfuSocketHandler.kickAll()
    }

    /**
     * These three wrappers hand the JSON payload to the media node socket handler unchanged,
     * scoped to the room, to chosen peers or to chosen meetings.
     */
    suspend fun broadcastMessage(type: String, payload: JsonObject) {
        socketHandler.broadcastMessage(type, payload = payload)
    }

    suspend fun broadcastMessageToPeers(
        type: String,
        peerIds: List<String>,
        payload: JsonObject,
    ) {
        socketHandler.broadcastMessageToPeers(type, peerIds, payload)
    }

    suspend fun broadcastMessageToMeetings(
        type: String,
        meetingIds: List<String>,
        payload: JsonObject,
    ) {
        socketHandler.broadcastMessageToMeetings(type, meetingIds, payload)
    }
    /**
     * For each peer, a producer that already has a consumer may be resumed, and one with none gets
     * a new consumer. For example, with producer A (consumer paused, producer live), B (consumer
     * present, producer paused) and C (no consumer), C goes to handleNewConsumer, A's consumer is
     * resumed with toggleConsumer(false), and B is left paused.
     */
    override suspend fun activatePeers(peerIds: List<String>) {
        RtkLogger.info("$logTag: activatePeers ${peerIds.count()} peers")
        if (peerIds.isEmpty()) return
        val allProducersToCreate = mutableListOf<ProducerState>()
        val allConsumersToResume = mutableListOf<Consumer>()

        for (peerId in peerIds) {
            val producers = getAllProducersForPeer(peerId)
            if (producers.isNotEmpty()) {
                val (producersToResume, producersToCreate) = producers.partition { producer ->
                    sfuUtils
                        .consumers.values.any { producer.producerId == it.producerId }
                }

                val consumersToResume = producersToResume
                    .filter { producer ->
                        !producer.paused
                    }
                    .mapNotNull { producer ->
                        sfuUtils.consumers.values.firstOrNull { it.producerId == producer.producerId }
                    }
                    .filter { consumer ->
                        consumer.paused
                    }

                allConsumersToResume.addAll(consumersToResume)
                allProducersToCreate.addAll(producersToCreate)
            }
        }
        if (allProducersToCreate.isNotEmpty()) {
            sfuUtils.handleNewConsumer(allProducersToCreate)
        }

        if (allConsumersToResume.isNotEmpty()) {
            allConsumersToResume.forEach {
                sfuUtils.toggleConsumer(it, false)
            }
        }
    }

    /**
     * Closes only the consumers of camera-video producers; audio and screen-share consumers stay
     * open. The peer leaves the activated set only when at least one consumer was closed.
     */
    override suspend fun deactivatePeer(peerId: String) {
        RtkLogger.info("$logTag: deactivatePeer $peerId")
        val producers =
            getAllProducersForPeer(peerId)
        val consumers =
            producers
                .mapNotNull {
                    if (it.kind != "audio" && !(it.kind == "video" && it.screenShare)) {
                        sfuUtils.consumers.values.firstOrNull { consumer -> consumer.producerId == it.producerId }?.id
                            ?: kotlin.run {
                                RtkLogger.info("$logTag: Consumer not found in deactivate producers ${it.producerId}")
                                null
                            }
                    } else {
                        RtkLogger.info("$logTag: We don't want to pause audio or screenshare")
                        null
                    }
                }
        if (consumers.isNotEmpty()) {
            sfuUtils.closeConsumers(consumers)
            activatedProducingPeerIds.remove(peerId)
        }
    }

    /**
     * Collects SFU events on coroutineScope one at a time, so a long rejoin or reconnect holds
     * back the events queued after it.
     */
    private fun handleHiveInternalEvents() {
        sfuUtils.observerFlow.onEach {
            val event = it.event
            when (event) {
                is SfuMediaEvents.ReconnectTransport -> {
                    // Errors are logged and not rethrown, so one failed reconnect does not end the
                    // collection.
                    val transport = (it.event as SfuMediaEvents.ReconnectTransport).transport

                    try {
                        transportMutex.withLock {
                            reconnectTransport(transport)
                        }
                        RtkLogger.info("$logTag: Transport reconnected ${transport.id}")
                    } catch (e: Exception) {
                        RtkLogger.info("$logTag: Error on reconnecting transports: $e")
                    }
                }
                is SfuMediaEvents.Rejoin -> {
                    val force = (it.event as SfuMediaEvents.Rejoin).force

                    // Because the check is "more than 3", unforced rejoins run while the count is
                    // 0 to 3, which allows four before refusal. Forced rejoins skip this check but
                    // still raise the count.
                    if (totalRejoinCount > 3 && !force) {
                        RtkLogger.warn("$logTag: cannot rejoin more already rejoined 3 times")
                        return@onEach
                    }

                    if (roomJoiningInProgress && !force) {
                        RtkLogger.warn("$logTag: room joining in progress, cannot start rejoining")
                        return@onEach
                    }

                    totalRejoinCount++
                    RtkLogger.warn(
                        "$logTag: rejoining the room because transports are failing or media hub is closed",
                        mapOf("rejoinCount" to totalRejoinCount.toString(), "force" to force.toString())
                    )

                    // Runs inside the collector, so it is still subject to the five-second
                    // throttle in reJoinRoom.
                    reJoinRoom()
                }
                else -> {

                }
            }
        }.launchIn(coroutineScope)
    }

    override suspend fun reconnectTransport(transport: Transport) {
        // skipped while a room join is still underway
        if (roomJoined || !roomJoiningInProgress) {
            // ICE servers are fetched before the old transport is closed, so a failed fetch leaves
            // the old transport open and the error goes to the caller.
            val iceServers = apiClient.getICEServers().iceServers
            transport.close()

            // For a send transport, the producers are rebuilt on a new transport: video is reset
            // with the camera track only if video is enabled, and the mic producer is replaced
            // with a fresh track and paused again if audio is disabled.
            if (transport.direction == RtpTransceiverDirection.SendOnly) {
                sfuUtils.createWebRtcTransport(
                    direction = Direction.SEND,
                    iceServers = iceServers
                )

                RtkLogger.info("$logTag: Transport connected now need to start creating producers")
                sfuUtils.resetVideoProducers(
                    videoTrack = if (selfController().self._videoEnabled) platformUtilsProvider.mediaUtils.videoTrack else null,
                    null
                )

                sfuUtils.removeProducer(
                    type = ProducerType.MIC,
                    stopTracks = false
                )

                sfuUtils.shareMic(platformUtilsProvider.mediaUtils.createAudioTrack())

                if (!selfController().self._audioEnabled) {
                    sfuUtils.pauseMic()
                }
            } else {
                // For a receive transport, the old consumers are cleaned up, a new receive
                // transport is created, and the activated set is cleared before a forced grid
                // refresh.
                sfuUtils.cleanupConsumers(null)
                sfuUtils.createWebRtcTransport(
                    direction = Direction.RECV,
                    iceServers = iceServers,
                )

                activatedProducingPeerIds = mutableSetOf()

                participantController().refreshGridParticipants(force = true)
            }
        }
    }

    /**
     * Clears the record of activated producing peers; called before every join and on disconnect.
     */
    private fun reset() {
        activatedProducingPeerIds = mutableSetOf()
    }

    /**
     * Proceeds only when self has joined the room or is waitlisted; the tracks are refreshed
     * before joinRoom runs on coroutineScope.
     */
    override fun connectMedia() {
        val isWaiting = selfController().self.waitListStatus == WaitListStatus.WAITING
        if (!selfController()._roomJoined && !isWaiting) return
        coroutineScope.launch {
            sfuUtilsProvider().refreshTracks()
            joinRoom()
        }
    }

    /**
     * Does nothing unless the room was joined. The joined flags are cleared at once, consumer and
     * transport teardown is launched in the background, and video and media utilities are disposed
     * right away in this call.
     */
    override fun disconnectMedia() {
        if (selfController()._roomJoined) {
            selfController()._socketJoined = false
            metaController.socketJoined = false
            reset()
            coroutineScope.launch {
                sfuUtilsProvider().destroyConsumers()
                sfuUtilsProvider().destroyTransports()
            }
            platformUtilsProvider.videoUtils.destroyAll()
            platformUtilsProvider.mediaUtils.dispose()
        }
    }

    override fun connectToRoomNode() {
        coroutineScope.launch {
            joinRoom()
        }
    }

    /**
     * meetingConfig is read once, before the launch. Audio needs permission, config, the public
     * audioEnabled flag and a meeting type that supports audio; video checks the internal
     * _videoEnabled flag instead. A null track makes the non-null assertion throw inside the
     * launched coroutine.
     */
    override fun createProducers() {
        val meetingConfig = metaController.meetingConfig
        coroutineScope.launch {
            if (selfController().canPublishAudio() && meetingConfig.enableAudio && selfController().self.audioEnabled && RtkUtils.getSupportsAudioProduction(
                    metaController.meetingType
                )
            ) {
                RtkLogger.info("$logTag: shareMic")
                val audioTrack = platformUtilsProvider.mediaUtils.createAudioTrack()!!.apply {
                    enabled = true
                }
                sfuUtils.shareMic(audioTrack)
            }
            if (selfController().canPublishVideo() && selfController().self._videoEnabled && meetingConfig.enableVideo && RtkUtils.getSupportsVideoProduction(
                    metaController.meetingType
                )
            ) {
                RtkLogger.info("$logTag: shareCam")
                val videoTrack = platformUtilsProvider.mediaUtils.videoTrack!!.apply {
                    enabled = true
                }
                sfuUtils.shareCam(videoTrack)
            }
        }
    }

    /**
     * Converts the room's created_at from seconds to milliseconds, so 90 becomes 90 000. A
     * whole-second Instant prints with no fraction, and the replace inserts ".000" before the Z to
     * give three fractional digits. Any failure is returned as Result.Failure and is not thrown.
     */
    private suspend fun loadMeetingStartedTimestamp(): Result<Unit, Exception> {
        try {
            val response = socketService.request(RoomSocketEvent.GET_ROOM_INFO.id, null)
                ?: throw Exception("GET_ROOM_INFO response is null")
            RoomInfoResponse.ADAPTER.decode(response)
                .also {
                    val room = it.room ?: throw Exception("GET_ROOM_INFO room field is null")
                    // created_at is in seconds
                    val timeInISO8601 =
                        Instant.fromEpochMilliseconds(room.created_at * 1000)
                            .toString()
                            .replace("Z", ".000Z")

                    metaController.setMeetingStartedTimestamp(timeInISO8601)
                }
            return Result.Success(Unit)
        } catch (e: Exception) {
            return Result.Failure(e)
        }
    }


    /**
     * Completes a join as a livestream viewer with no transports: the self stage status is mapped
     * one to one onto the socket status, polls are loaded, the same meta and joined events as a
     * full join are sent, and the pending success callback fires once.
     */
    private suspend fun onLivestreamJoinedAsViewer(selfStageStatus: StageStatus) {
        RtkLogger.info(
            "$logTag.onLivestreamJoinedAsViewer",
            mapOf(
                "stageStatus" to selfStageStatus.toString(),
            )
        )
        val selfWebSocketStageStatus = when (selfStageStatus) {
            StageStatus.OFF_STAGE -> WebSocketStageStatus.OFF_STAGE
            StageStatus.REQUESTED_TO_JOIN_STAGE -> WebSocketStageStatus.REQUESTED_TO_JOIN_STAGE
            StageStatus.ACCEPTED_TO_JOIN_STAGE -> WebSocketStageStatus.ACCEPTED_TO_JOIN_STAGE
            StageStatus.ON_STAGE -> WebSocketStageStatus.ON_STAGE
        }
        internalEventEmitter.emitEvent {
            it.onLivestreamJoinedAsViewer(selfWebSocketStageStatus)
        }
        pollsController.loadPolls()
        meeting?.let { meeting ->
            eventController.triggerEvent(
                RtkEventType.OnMeetingRoomJoined(
                    participant = selfController().self,
                    meeting = meeting,
                    permissions = selfController().self.permissions
                )
            )
        }

        eventController.triggerEvent(
            RtkEventType.OnMetaUpdate(
                meetingId = metaController.meetingId,
                meetingTitle = metaController.meetingTitle,
                meetingStartedTimestamp = metaController.meetingStatedTimestamp,
                meetingType = metaController.meetingType.name,
                designToken = metaController.designToken,
            ),
        )
        RtkLogger.info("$logTag: Join room completed as livestream viewer")
        onRoomJoined?.let {
            it()
            onRoomJoined = null
        }
    }

    // Joins and leaves the media room on the serial scope: takes the transport lock to join,
    // creates consumers for the peers already in the room and resets room state on leave.
    override suspend fun joinMediaRoomExt(reconnected: Boolean) = withContext(serialScope.coroutineContext) {
        RtkLogger.info("$logTag.joinMediaRoomExt", mapOf("reconnected" to reconnected.toString()))
        val displayName = selfController().self.name
        // The lock covers only the node join and transport setup; track sharing and participant
        // updates run after it is released.
        val mediaRoomJoinResponse = transportMutex.withLock {
            joinMediaRoomInternal(displayName)
        }

        // start sharing media tracks when already on stage
        if (selfController().self.stageStatus == StageStatus.ON_STAGE) {
            shareMediaTracksExt()
        }

        // The participants are built with no stage state, so each of them is OFF_STAGE.
        val mediaRoomPeerModels = mediaRoomJoinResponse.participants.map { it.toWebSocketMeetingPeerUser(null) }
        val mediaRoomPinnedPeerId = mediaRoomJoinResponse.room_state?.pinned_peer_ids?.firstOrNull()
        participantController().handleRoomJoined(mediaRoomPeerModels)
        participantController().onPinPeer(mediaRoomPinnedPeerId)
        RtkLogger.info("$logTag.joinMediaRoomExt::creating consumers")
        // Each producer in the join response is registered on its participant, keyed by its type,
        // before the grid is refreshed.
        for (p in mediaRoomJoinResponse.participants) {
            for (producerState in p.producer_states) {
                val producerId = ProducerId(producerState.producer_id)
                val kind = if (producerState.kind == ProducerKind.AUDIO) "audio" else "video"
                val producerAdapterState =
                    ProducerState(
                        producerId,
                        p.peer_id,
                        producerState.producing_transport_id ?: "",
                        kind,
                        producerState.pause,
                        producerState.screen_share,
                        producerState.mime_type ?: ""
                    )

                // The peer's producer state comes with the join response,
                // so we add it directly
                addProducerToParticipant(producerAdapterState)
            }
        }
        participantController().refreshGridParticipants()
    }

    /**
     * Works on "stageLeft" and "disconnected" among the states. A livestream stage leave emits
     * onLeaveMediaRoom and then tears down; a webinar stage leave returns with nothing changed;
     * "disconnected" keeps the joined state and the transports; any other state tears down if the
     * room is joined.
     */
    override suspend fun leaveMediaRoomExt(state: String) = withContext(serialScope.coroutineContext) {
        RtkLogger.info("$logTag.leaveMediaRoomExt", mapOf("state" to state))
        val meetingType = metaController.meetingType
        if (state == "stageLeft" && meetingType == RtkMeetingType.LIVESTREAM) {
            internalEventEmitter.emitEvent {
                it.onLeaveMediaRoom()
            }
        }

        if (state == "stageLeft" && meetingType == RtkMeetingType.WEBINAR) return@withContext

        if (roomJoined && state != "disconnected") {
            platformUtilsProvider.videoUtils.destroyAll()
            sfuUtilsProvider().leaveCall()
            onceJoined = false
            roomJoined = false
            selfController()._socketJoined = false
            metaController.socketJoined = false
        }
    }

    /**
     * Same setup as joinMediaRoom but returns the join response and rethrows after logging. A null
     * completeJoinRoom result makes the non-null assertion throw, which takes the same path.
     */
    private suspend fun joinMediaRoomInternal(
        displayName: String,
        rejoining: Boolean = false
    ): PeerJoinCompleteResponse {
        sfuUtils.destroyTransports()

        // for network restart, we would need to call reset again
        reset()
        roomJoiningInProgress = true
        return try {
            socketHandler.joinRoom(displayName, rejoining)
            sfuUtils.setupTransports()

            val joinResult = socketHandler.completeJoinRoom()!!
            roomJoiningInProgress = false
            roomJoined = true
            onceJoined = true
            joinResult

        } catch (e: Exception) {
            RtkLogger.error("$logTag.joinMediaRoomInternal failed", e)
            throw e
        }
    }




    /**
     * Audio is shared whenever permission, config and audioEnabled allow it, while video also
     * needs self to be ON_STAGE. Afterwards the second element of getSelfTrack is stored as self's
     * video track.
     */
    internal suspend fun shareMediaTracksExt(){
        RtkLogger.info("$logTag.shareMediaTracksExt")
        val config = metaController.meetingConfig

        if(selfController.invoke().canPublishAudio() && config.enableAudio && selfController.invoke().self.audioEnabled){
            RtkLogger.info("$logTag.shareMediaTracksExt::sharing Mic")
            sfuUtils.shareMic(platformUtilsProvider.mediaUtils.createAudioTrack())
        }

        if(selfController.invoke().canPublishVideo() && selfController.invoke().self._videoEnabled && config.enableVideo &&
            selfController.invoke().self.stageStatus == StageStatus.ON_STAGE){
            RtkLogger.info("$logTag.shareMediaTracksExt::sharing Cam")
            sfuUtils.shareCam(platformUtilsProvider.mediaUtils.videoTrack)
        }

        val selfTracks = sfuUtils.getSelfTrack()
        selfController.invoke().self._videoTrack = selfTracks.second as VideoTrack?
    }

    /**
     * These overrides only call the InternalEvents default bodies.
     */
    override fun onRoomJoined(
        peers: List<WebSocketMeetingPeerUser>,
        pinnedPeerId: String?,
        stageStatus: WebSocketStageStatus
    ) {
        super<InternalEvents>.onRoomJoined(peers, pinnedPeerId, stageStatus)
    }

    override fun onWaitlistEntryAccepted() {
        super<InternalEvents>.onWaitlistEntryAccepted()
    }

    override fun disconnectFromRoomNode() {
        super<InternalEvents>.disconnectFromRoomNode()
    }

    override fun onSelfPeerIdChanged(oldPeerId: String, newPeerId: String) {
        super<InternalEvents>.onSelfPeerIdChanged(oldPeerId, newPeerId)
    }

    override fun onLeaveMediaRoom() {
        super<InternalEvents>.onLeaveMediaRoom()
    }

    companion object {
        private fun getParticipantStageStatus(
            stageState: RoomStageState,
            userId: String
        ): StageStatus {
            return StageStatus.fromWebsocketStageStatus(stageState.getParticipantWebSocketStageStatus(userId))
        }


        /**
         * Runs consume for each emitted value in lifecycleScope; an exception from the flow or
         * from consume ends the collection and is logged at debug level. Returns the Job from
         * launchIn.
         */
        fun Flow<RtkSelfParticipant?>.observePin(lifecycleScope: CoroutineScope, consume: (RtkSelfParticipant?) -> Unit) =
            onEach(consume).catch {
                RtkLogger.debug("observePin cancellation error", it)
            }.launchIn(scope = lifecycleScope)
        /**
         * Maps a media-node [RoomParticipants] entry plus the current
         * [RoomStageState] snapshot onto the [WebSocketMeetingPeerUser] shape
         * that [InternalEvents.onRoomJoined] expects. Metadata is left as
         * empty strings.
         */
        private fun RoomParticipants.toWebSocketMeetingPeerUser(
            roomStageState: RoomStageState?
        ): WebSocketMeetingPeerUser {
            // A missing user_id gives an empty userId and OFF_STAGE, whatever the stage state
            // holds.
            val participantUserId = user_id
            val participantStageStatus = if (roomStageState != null && participantUserId != null) {
                roomStageState.getParticipantWebSocketStageStatus(participantUserId)
            } else {
                WebSocketStageStatus.OFF_STAGE
            }
            return WebSocketMeetingPeerUser(
                id = peer_id,
                userId = user_id ?: "",
                name = display_name,
                flags = MeetingPeerFlags(),
                participantMetadata = MeetingPeerMetadata("", ""),
                stageStatus = participantStageStatus,
            )
        }

        /**
         * Stage status of the given user in this [RoomStageState]; OFF_STAGE
         * when the user is in none of the stage lists.
         */
        private fun RoomStageState.getParticipantWebSocketStageStatus(
            participantUserId: String
        ): WebSocketStageStatus {
            // Checks run from on stage to approved to requested, so a user found in both the
            // approved and the requested list gets ACCEPTED_TO_JOIN_STAGE.
            return when {
                onStagePeerIds.contains(participantUserId) -> WebSocketStageStatus.ON_STAGE
                approvedStagePeerIds.contains(participantUserId) -> WebSocketStageStatus.ACCEPTED_TO_JOIN_STAGE
                requestStagePeerIds.contains(participantUserId) -> WebSocketStageStatus.REQUESTED_TO_JOIN_STAGE
                else -> WebSocketStageStatus.OFF_STAGE
            }
        }

        /**
         * Maps a proto [StageType] onto the public [StageStatus].
         */
        private fun StageType.toRealtimeKitStageStatus(): StageStatus {
            // Any stage type not listed here maps to OFF_STAGE.
            return when (this) {
                StageType.STAGE_TYPE_ON_STAGE -> StageStatus.ON_STAGE
                StageType.STAGE_TYPE_APPROVED_STAGE -> StageStatus.ACCEPTED_TO_JOIN_STAGE
                StageType.STAGE_TYPE_REQUESTED_STAGE -> StageStatus.REQUESTED_TO_JOIN_STAGE
                else -> StageStatus.OFF_STAGE
            }
        }
    }
}
