/*
 * Keeps the local picture of the remote people in a meeting and decides which of them appear on
 * the paged video grid. Join and leave signals come from the room socket handler, room state, room
 * join and socket peer lists. A join only becomes an RtkRemoteParticipant when peer info cached
 * earlier by a JoinRoom event or cacheHiveRoomPeersInfo is present; it then goes into the joined
 * or hidden list. Page 0 is filled by backfilling from the server's selected peers, later pages by
 * slicing the joined list. Both paths end in gridState transitions that activate or deactivate
 * peers on roomNodeController. Whole-list listeners are reached through emitEvent and
 * per-participant listeners through dispatchParticipantUpdate; selfParticipant and
 * waitlistController must be assigned before socket events arrive.
 */
package com.mireto.realtimekit.participants

import com.mireto.realtimekit.RtkMeetingParticipant
import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.events.EventMulticaster
import com.mireto.realtimekit.events.IEventController
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.events.RtkEventType
import com.mireto.realtimekit.host.IHostController
import com.mireto.realtimekit.media.IRoomNodeController
import com.mireto.realtimekit.media.MediaRoomController
import com.mireto.realtimekit.media.sfu.RtkSelectedPeers
import com.mireto.realtimekit.models.RtkMeetingType
import com.mireto.realtimekit.network.info.ParticipantInfo
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.platform.IRtkVideoUtils
import com.mireto.realtimekit.platform.VideoView
import com.mireto.realtimekit.self.RtkSelfParticipant
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.MeetingPeerFlags
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.MeetingPeerMetadata
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketConsumerResumedModel
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketPeerLeftModel
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketRecorderType
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketSelectedPeersModel
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketStageStatus
import com.mireto.realtimekit.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import com.mireto.realtimekit.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import com.mireto.realtimekit.socket.handlers.RoomPeerInfo
import com.mireto.realtimekit.socket.handlers.RoomSocketHandler
import com.mireto.realtimekit.socket.handlers.RoomStateSocketEvent
import com.mireto.realtimekit.stage.StageStatus
import com.mireto.realtimekit.utils.ReadHeavyMutableList
import com.mireto.realtimekit.utils.WriteHeavyMutableList
import com.mireto.realtimekit.waitingroom.BaseWaitlistController
import com.shepeliev.webrtckmp.VideoTrack
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import socket.room.Peer
import socket.room.PeerFlags
import socket.room.StageType

/**
 * Implements the participant-facing controller and receives internal meeting events. The socket
 * collectors start during construction, so every handler that reads selfParticipant directly
 * depends on the owner setting it right after creation.
 */
@Suppress("TooManyFunctions", "LargeClass", "MaxLineLength")
class ParticipantController(
    private val participantInfo: ParticipantInfo,
    internal val videoUtils: IRtkVideoUtils?,
    private val hostController: IHostController,
    internal val roomNodeController: IRoomNodeController,
    private val scope: CoroutineScope,
    private val flutterNotifier: IEventController,
    private val meetingType: RtkMeetingType,
    private val roomSocketHandler: RoomSocketHandler,
    private val participantUpdateMulticaster: EventMulticaster<String, RtkParticipantUpdateListener>,
) : EventEmitter<RtkParticipantsEventListener>(), IParticipantController, InternalEvents {
    /**
     * Most handlers read this directly, including onPeerJoined, onPeerLeft, emitEvent and the room
     * event collector, so using them before assignment throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var selfParticipant: RtkSelfParticipant
    /**
     * Null until selfParticipant is assigned; the active speaker collector checks this so it can
     * run safely before then.
     */
    internal val self: RtkSelfParticipant?
        get() = if (::selfParticipant.isInitialized) selfParticipant else null

    /**
     * Read each time an onUpdate snapshot is built in emitEvent or triggerOnUpdate, so it must be
     * set before the first event is emitted.
     */
    internal lateinit var waitlistController: BaseWaitlistController

    /**
     * Visible remote participants, meaning peers that are neither hidden nor recorders.
     * onPeerJoined adds an id only when it is not already present, so each id appears once.
     */
    internal val joinedParticipants = WriteHeavyMutableList<RtkRemoteParticipant>()
    /**
     * Participants currently placed on the grid, rebuilt in full by
     * executeUpdateActiveParticipants and processNewPage. Only ids found in joinedParticipants end
     * up here, and order follows the requested id list.
     */
    internal val activeParticipants = ReadHeavyMutableList<RtkRemoteParticipant>()
    /**
     * Hidden and recorder peers, kept out of the grid and out of join events; onPeerLeft removes
     * them silently.
     */
    private val hiddenParticipants = ReadHeavyMutableList<RtkRemoteParticipant>()

    /**
     * Can hold an id that has no joined participant yet, because onPinPeer and handleRoomJoined
     * store it before the lookup. buildBackfilledParticipantList clears it once the peer is no
     * longer eligible.
     */
    private var pinnedParticipantId: String? = null
    /**
     * Only ever set to an id that was found in joinedParticipants, or to null.
     */
    internal var activeSpeakerId: String? = null

    /**
     * Records the grid's active ids and any pending activations or deactivations; every grid
     * transition is computed against it.
     */
    internal val gridState = GridState()

    /**
     * Holds the server's prioritized peer choices, read for page 0 backfill and for compulsory
     * peers on later pages. Its activeSpeakerId flow drives the active speaker events.
     */
    private val selectedPeers = RtkSelectedPeers()

    /**
     * Replaced only by updatePageCount; page numbers start at 0.
     */
    override var gridPagesInfo: GridInfo = GridInfo(
        createdNumberOfPages = 0,
        currentPageNumber = 0,
        hasNextPage = false,
        hasPreviousPage = false,
    )
        private set
    /**
     * onSelectedPeers drops server selections whenever this is non-zero.
     */
    private var requestedPageNumber: Int = 0

    /**
     * Per-participant listener callbacks are launched here, so they run on the main dispatcher
     * rather than in the injected scope.
     */
    private val mainScope = MainScope()
    /**
     * Maps peer id to RoomPeerInfo until the matching join is processed.
     * getHiveJoinedMeetingParticipant removes the entry it uses, so a second join for the same id
     * without a fresh entry yields no participant.
     */
    private val hivePeerInfoCacheMap = mutableMapOf<String, RoomPeerInfo>()

    init {
        // Runs during construction, so the collectors are live before selfParticipant is assigned.
        subscribeToMeetingRoomEvents()
    }

    private fun subscribeToMeetingRoomEvents() {
        // JoinRoom events only fill the peer-info cache; LeaveRoom events go to onPeerLeft.
        roomSocketHandler.roomEvents.onEach {
            handleRoomSocketServiceEvent(it)
        }.launchIn(scope)

        // Speaker changes that arrive before self exists are dropped, not queued.
        selectedPeers.activeSpeakerId.onEach {
            if (self == null)
                return@onEach
            onHiveActiveSpeakerChanged(it)
        }.launchIn(scope)
    }

    /**
     * Null when nothing is pinned, and also when the pinned id has not joined locally yet.
     */
    internal val pinnedParticipant: RtkRemoteParticipant?
        get() = joinedParticipants.find { participant: RtkRemoteParticipant ->
            participant.id == pinnedParticipantId
        }

    /**
     * Keys on the screen share track being present, not on the _screenShareEnabled flag set by the
     * screen share callbacks.
     */
    internal val screenShareParticipants: List<RtkRemoteParticipant>
        get() = joinedParticipants.filter { it._screenShareTrack != null }

    override val currentActiveGridParticipants: Set<String>
        get() = gridState.activeParticipantIds.toMutableSet()

    override val currentPageNumber: Int
        get() = gridPagesInfo.currentPageNumber

    /**
     * The pending debounced update. Each updateActiveParticipants call cancels it and replaces it.
     */
    private var updateActiveParticipantsJob: Job? = null
    /**
     * Latest arguments waiting out the debounce; the debounced job reads them when it wakes.
     */
    private var pendingUpdateParams: Pair<List<String>, Boolean>? = null

    /**
     * Clears the peer-info cache and every per-participant listener. Listeners registered through
     * EventEmitter are not touched.
     */
    internal fun releaseListeners() {
        hivePeerInfoCacheMap.clear()
        participantUpdateMulticaster.clearAll()
    }

    override fun getVideoView(rtkMeetingParticipant: RtkMeetingParticipant): VideoView? {
        return videoUtils?.getVideoView(rtkMeetingParticipant)
    }

    override fun getScreenShareView(rtkMeetingParticipant: RtkMeetingParticipant): VideoView? {
        // The error is logged whenever the result would be null, which covers videoUtils returning
        // no view as well as videoUtils being absent.
        return videoUtils?.getScreenShareView(rtkMeetingParticipant) ?: run {
            RtkLogger.error("ParticipantController::getScreenShareView::videoUtils is null")
            null
        }
    }

    @Suppress("LongMethod", "CyclomaticComplexMethod")
    internal fun onPeerJoined(meetingPeerUser: WebSocketMeetingPeerUser) {
        // Self never enters the remote lists.
        if (meetingPeerUser.id == selfParticipant.id) return
        val participant =
            getHiveJoinedMeetingParticipant(meetingPeerUser)
                ?: return
        // Hidden peers and recorders go to hiddenParticipants and produce no join event.
        if (!participant.flags.hiddenParticipant && !participant.flags.recorder ||
            participant.id == selfParticipant.id
        ) {
            val existingParticipant = joinedParticipants.find { it.id == participant.id }
            if (existingParticipant == null) {
                joinedParticipants.add(participant)

                // Check if this peer was being activated in grid before it joined
                if (gridState.pendingActivations.contains(participant.id)) {
                    scope.launch {
                        try {
                            roomNodeController.activatePeers(listOf(participant.id))
                            gridState.markPeerActivated(participant.id)
                            RtkLogger.debug(
                                "ParticipantController::onPeerJoined::activated_pending_peer::" + participant.id,
                            )
                        } catch (e: Exception) {
                            RtkLogger.error(
                                "ParticipantController::onPeerJoined::activation_failed::" + participant.id,
                                e,
                            )
                            gridState.markPeerActivated(participant.id)
                        }
                    }
                }
            }

            updatePageCount()

            emitEvent {
                it.onParticipantJoin(participant)
            }

            // Check if this participant should be auto-added to grid
            if (existingParticipant == null) {
                // Only a first-time join changes which peers are on the grid.
                val currentPage = currentPageNumber
                if (currentPage == 0) {
                    // Backfill logic will handle this participant if needed
                    scope.launch {
                        // Page 0 is rebuilt by backfill, which slots the newcomer in when there is
                        // room.
                        refreshGridParticipants(false)
                    }
                } else {
                    // On a later page, check if we have room
                    if (activeParticipants.size <
                        participantInfo.presetInfo.gridInfo.maxParticipantsPerPage
                    ) {
                        scope.launch {
                            setPage(currentPage) // Refresh current page
                        }
                    }
                }
            }
        } else {
            hiddenParticipants.add(participant)
        }
    }

    /**
     * Self leaves are ignored. An unknown id, found in neither list, changes nothing and emits
     * nothing.
     */
    internal fun onPeerLeft(webSocketPeerLeftModel: WebSocketPeerLeftModel) {
        if (webSocketPeerLeftModel.id == selfParticipant.id) return

        val peerId = webSocketPeerLeftModel.id
        var hiddenParticipantLeft = false

        // Find the peer being removed
        val peerToRemove = joinedParticipants.find { it.id == peerId }

        // If not found in joined, check hidden
        if (peerToRemove == null) {
            // The hidden list is only searched when the id was not among the joined peers.
            hiddenParticipantLeft =
                hiddenParticipants.removeAll { participant: RtkRemoteParticipant ->
                    participant.id == peerId
                }
        }
        var refreshGridHive = false

        // Check if this peer was in the active set before removal
        val wasInActive = activeParticipants.any { it.id == peerToRemove?.id }

        // Refresh the grid if the peer was active and we're on page 0
        if (wasInActive && currentPageNumber == 0) {
            refreshGridHive = true
        }

        if (!hiddenParticipantLeft && peerToRemove != null) {
            // Screen share is torn down and reported before the participant leaves the list, so
            // listeners still see it as joined.
            if (peerToRemove._screenShareTrack != null) {
                videoUtils?.destroyScreenShare(peerToRemove)
                emitEvent {
                    it.onScreenShareUpdate(peerToRemove, false)
                }
            }

            if (pinnedParticipantId != null && peerToRemove.id == pinnedParticipantId) {
                // The lookup succeeds because the leaving peer is still in joinedParticipants at
                // this point, so onUnpinned and onParticipantUnpinned fire for it.
                val pinned = joinedParticipants.find { it.id == pinnedParticipantId }
                pinnedParticipantId = null
                if (pinned != null) {
                    dispatchParticipantUpdate(pinned.id) { it.onUnpinned(pinned) }
                    emitEvent { it.onParticipantUnpinned(pinned) }
                }
            }

            // Remove from joined participants
            joinedParticipants.remove(peerToRemove)

            videoUtils?.destroyView(peerToRemove)

            // Check whether the peer is in the active set
            val wasInActive = activeParticipants.any { it.id == peerToRemove.id }

            // Update page count after removal
            updatePageCount()

            val currentPage = currentPageNumber

            // Refresh grid if the peer was in active set
            if (wasInActive) {
                // If we're on page 1 and everyone now fits on one page, go back to page 0
                if (currentPage == 1 &&
                    joinedParticipants.size <
                    participantInfo.presetInfo.gridInfo.maxParticipantsPerPage
                ) {
                    scope.launch {
                        setPage(0)
                    }
                } else {
                    // Refresh current page with new participants
                    scope.launch {
                        setPage(currentPage)
                    }
                }
            } else {
                // Even if not in active set, refresh to update non-active participants list
                scope.launch {
                    setPage(currentPage)
                }
            }

            emitEvent {
                it.onParticipantLeave(peerToRemove)
            }
        }

        // On page 0 a joined peer's departure also triggers a debounced backfill, alongside the
        // setPage launched above.
        if (refreshGridHive || (peerToRemove != null && currentPageNumber == 0)) {
            scope.launch {
                refreshGridParticipants(false)
            }
        }
    }

    /**
     * Example: max 6, not a webinar. With 13 joined, ceil(13/6)=3 slice pages plus page 0 gives 4
     * pages. With exactly 6 joined there are 2 pages; with 5 there is 1. A webinar always has 1
     * page and never reports a next or previous page.
     */
    private fun updatePageCount(currentPageNumber: Int = this.currentPageNumber) {
        val remotePeersCount = joinedParticipants.size
        val isWebinar = meetingType == RtkMeetingType.WEBINAR
        val maxPerPage = participantInfo.presetInfo.gridInfo.maxParticipantsPerPage

        // Determine the number of pages
        val nextPages =
            when {
                // The main page occupies 1 page
                remotePeersCount >= maxPerPage && !isWebinar -> {
                    // Use actual joined participants count for page calculation
                    val pagesNeeded =
                        ceil(joinedParticipants.size.toFloat() / maxPerPage).toInt()
                    // The first +1 page is for the active participants
                    pagesNeeded + 1
                }
                else -> 1
            }

        val newGridInfo =
            gridPagesInfo.copy(
                createdNumberOfPages = nextPages,
                currentPageNumber = currentPageNumber,
                hasNextPage = (currentPageNumber < nextPages - 1) && !isWebinar,
                hasPreviousPage = (currentPageNumber > 0) && !isWebinar,
            )
        // GridInfo is replaced only when a field differs.
        if (newGridInfo != gridPagesInfo) {
            gridPagesInfo = newGridInfo
        }
    }

    /**
     * Only per-participant listeners hear about audio changes; whole-list listeners get no event.
     */
    internal fun onPeerAudioMuted(webSocketPeerMuteModel: WebSocketPeerMuteModel) {
        val participant = joinedParticipants.find {
            it.id == webSocketPeerMuteModel.peerId
        }
        if (participant == null) {
            RtkLogger.warn(
                "ParticipantController::onPeerAudioMuted::joinedParticipant " +
                    "with peerId ${webSocketPeerMuteModel.peerId} not found",
            )
            return
        }
        participant._audioEnabled = false
        onAudioUpdate(participant)
    }

    internal fun onPeerAudioUnmuted(webSocketPeerMuteModel: WebSocketPeerMuteModel) {
        val participant = joinedParticipants.find {
            it.id == webSocketPeerMuteModel.peerId
        }
        if (participant == null) {
            RtkLogger.warn(
                "ParticipantController::onPeerAudioUnmuted" +
                    "::joinedParticipant with peerId ${webSocketPeerMuteModel.peerId} not found",
            )
            return
        }
        participant._audioEnabled = true
        onAudioUpdate(participant)
    }

    /**
     * The model's id is matched against participant ids. The video view is destroyed before
     * listeners are told.
     */
    fun onPeerVideoMuted(webSocketConsumerClosedModel: WebSocketConsumerClosedModel) {
        val consumerId = webSocketConsumerClosedModel.id
        val participant = joinedParticipants.find {
            it.id == consumerId
        }
        if (participant == null) {
            RtkLogger.warn(
                "ParticipantController::onPeerVideoMuted::joinedParticipant with peerId" +
                    " $consumerId not found",
            )
            return
        }
        participant._videoEnabled = false
        videoUtils?.destroyView(participant)
        onVideoUpdate(participant)
    }

    fun onPeerVideoUnmuted(webSocketConsumerClosedModel: WebSocketConsumerResumedModel) {
        val participant = joinedParticipants.find {
            it.id == webSocketConsumerClosedModel.id
        }
        if (participant == null) {
            RtkLogger.warn(
                "ParticipantController::onPeerVideoUnmuted::joinedParticipant with peerId " +
                    "${webSocketConsumerClosedModel.id} not found",
            )
            return
        }
        participant._videoEnabled = true
        onVideoUpdate(participant)
    }

    /**
     * Same effect as onPeerVideoMuted, but for a participant the caller already holds, so no list
     * lookup is done.
     */
    override fun onParticipantVideoMuted(participant: RtkRemoteParticipant) {
        participant._videoEnabled = false
        videoUtils?.destroyView(participant)
        onVideoUpdate(participant)
    }

    /**
     * Stores the new track before notifying, so listeners read the fresh track.
     */
    override fun onParticipantVideoUnmuted(participant: RtkRemoteParticipant, videoTrack: VideoTrack) {
        participant._videoEnabled = true
        participant._videoTrack = videoTrack
        onVideoUpdate(participant)
    }

    /**
     * - if peerId is null -> unpin the currently pinned participant
     * - if peerId is provided -> pin the corresponding participant
     */
    internal fun onPinPeer(pinnedPeerId: String?) {
        RtkLogger.debug("ParticipantController::onPinPeer")

        // Self's pin takes priority. runCatching turns an uninitialized selfParticipant into "not
        // pinned". If the pinned remote id has no joined participant, the id is cleared without
        // any event.
        fun unpinCurrent() {
            if (runCatching { selfParticipant.isPinned }.getOrDefault(false)) {
                selfParticipant.selfController.onUnpinned()
            } else if (pinnedParticipantId != null) {
                RtkLogger.debug("ParticipantController::setCurrentPeerAsNotPinned::$pinnedParticipantId")
                val unpinnedParticipant = joinedParticipants.toSafeList().find { it.id == pinnedParticipantId }
                if (unpinnedParticipant != null) {
                    pinnedParticipantId = null
                    dispatchParticipantUpdate(unpinnedParticipant.id) { it.onUnpinned(unpinnedParticipant) }
                    emitEvent {
                        it.onParticipantUnpinned(unpinnedParticipant)
                    }
                } else {
                    pinnedParticipantId = null
                }
            }
        }

        if (pinnedPeerId == null) {
            unpinCurrent()
            return
        }

        // A blank id is rejected before anything is unpinned, so the current pin stays.
        if (pinnedPeerId.isBlank()) {
            RtkLogger.error("ParticipantController::onPinPeer::received blank peerId")
            return
        }

        // The previous pin is released first, so its holder gets onUnpinned before the new pin is
        // announced.
        unpinCurrent()

        if (runCatching { pinnedPeerId == selfParticipant.id }.getOrDefault(false)) {
            selfParticipant.selfController.onPinned()
            return
        }

        // The id is kept even when the peer has not joined yet. In that case no pin events fire
        // now, and the activation request is still sent.
        pinnedParticipantId = pinnedPeerId
        joinedParticipants.find { it.id == pinnedPeerId }?.let {
            dispatchParticipantUpdate(it.id) { listener -> listener.onPinned(it) }
            emitEvent { listener -> listener.onParticipantPinned(it) }
        }

        scope.launch {
            roomNodeController.activatePeers(listOf(pinnedPeerId))
        }
    }

    /**
     * An id that is not in joinedParticipants is logged and leaves activeSpeakerId unchanged.
     */
    private fun onActiveSpeaker(id: String) {
        RtkLogger.debug("ParticipantController::onActiveSpeaker::")
        val activeSpeakerParticipant = joinedParticipants.find { it.id == id }
        if (activeSpeakerParticipant != null) {
            this.activeSpeakerId = activeSpeakerParticipant.id
            emitEvent {
                it.onActiveSpeakerChanged(activeSpeakerParticipant)
            }
        } else {
            RtkLogger.warn("ParticipantController::onActiveSpeaker::did not find active")
        }
    }

    private fun onNoActiveSpeaker() {
        RtkLogger.debug("ParticipantController::onNoActiveSpeaker::")
        this.activeSpeakerId = null
        emitEvent {
            it.onActiveSpeakerChanged(null)
        }
    }

    private fun onHiveActiveSpeakerChanged(activeSpeakerId: String?) {
        // Null and blank ids both mean that nobody is speaking.
        if (activeSpeakerId == null || activeSpeakerId.isBlank()) {
            onNoActiveSpeaker()
        } else {
            onActiveSpeaker(activeSpeakerId)
        }
    }

    override fun handleRoomState(webSocketRoomStateModel: WebSocketRoomStateModel) {
        // Each peer goes through onPeerJoined, so peers without cached info are skipped.
        webSocketRoomStateModel.roomState.peers.forEach { onPeerJoined(it) }
    }

    /**
     * Peers are added before the pin is applied, so the pinned participant can be found and
     * announced. If the pinned peer is absent, only the id is stored.
     */
    override fun handleRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel) {
        if (webSocketJoinRoomModel.peers.isNotEmpty()) {
            webSocketJoinRoomModel.peers.forEach { onPeerJoined(it) }
        }

        if (!webSocketJoinRoomModel.pinnedPeerId.isNullOrEmpty()) {
            pinnedParticipantId = webSocketJoinRoomModel.pinnedPeerId

            val pinnedParticipant =
                joinedParticipants.find { it.id == pinnedParticipantId }
            if (pinnedParticipant != null) {
                dispatchParticipantUpdate(pinnedParticipant.id) {
                    it.onPinned(pinnedParticipant)
                }
                emitEvent {
                    it.onParticipantPinned(pinnedParticipant)
                }
            }
        }
    }

    /**
     * Example: peerIds [a,b] and compulsory [c,d] give a=1, b=2, c=-1, d=-2; compulsory peers are
     * told apart by their negative priorities.
     */
    internal fun onSelectedPeers(webSocketSelectedPeersModel: WebSocketSelectedPeersModel) {
        if (requestedPageNumber != 0) return
        // Update peers
        val peerIds = mutableListOf<String>()
        peerIds.addAll(webSocketSelectedPeersModel.peerIds)
        val compulsoryPeerIds = mutableListOf<String>()
        compulsoryPeerIds.addAll(webSocketSelectedPeersModel.compulsoryPeers ?: emptyList())

        // Non-compulsory peers get priorities: 1, 2, 3, ...
        val peersWithPriority =
            peerIds
                .mapIndexed { index, peerId ->
                    PeerWithPriority(peerId = peerId, priority = index + 1)
                }.toMutableList()
        // Compulsory peers get negative priorities: -1, -2, -3, ...
        val compulsoryPeerWithPriority =
            compulsoryPeerIds.mapIndexed { index, peerId ->
                PeerWithPriority(peerId = peerId, priority = -(index + 1))
            }
        peersWithPriority.addAll(compulsoryPeerWithPriority)
        if (peersWithPriority.isNotEmpty()) {
            updateActiveParticipantsWithPriorities(peersWithPriority)
        }
    }

    override fun updateActiveParticipantsWithPriorities(
        peersWithPriority: List<PeerWithPriority>,
        refresh: Boolean,
    ) {
        // Every entry is added to selectedPeers; with refresh set, page 0 is then rebuilt from the
        // updated selection.
        for (peer in peersWithPriority) {
            selectedPeers.add(peerId = peer.peerId, priority = peer.priority)
        }
        if (refresh) {
            scope.launch {
                refreshGridParticipants(false)
            }
        }
    }

    override suspend fun updateActiveParticipants(
        peerIds: List<String>,
        force: Boolean,
    ) {
        // Stored before the cancel, so a job already past its delay can see that newer parameters
        // replaced the ones it is running.
        pendingUpdateParams = Pair(peerIds, force)

        updateActiveParticipantsJob?.cancel()

        // Example: a call at t=0 and another at t=50 ms. The first job is cancelled during its
        // delay, and the second runs once at about t=150 ms with the second call's ids.
        updateActiveParticipantsJob =
            scope.launch {
                // 100ms debounce so rapid successive calls collapse into one update
                delay(100)
                val params = pendingUpdateParams
                params?.let { (peerIds, force) ->
                    executeUpdateActiveParticipants(peerIds, force)
                }
                // Cleared after execution unless a newer call replaced it, so a job that wakes and finds null does nothing.
                if (pendingUpdateParams === params) pendingUpdateParams = null
            }
    }

    /**
     * The requested order is kept, and ids without a joined participant are dropped from
     * activeParticipants.
     */
    private suspend fun executeUpdateActiveParticipants(
        peerIds: List<String>,
        force: Boolean,
    ) {
        val oldActivePeerIds = activeParticipants.toSafeList().map { it.id }.toSet()
        val newPeerIds = peerIds.toSet()

        // All requested ids, including ones that have not joined yet, still go to gridState below.
        // Such ids can become pending activations that onPeerJoined completes later.
        activeParticipants.clear()
        for (peerId in peerIds) {
            val participant = joinedParticipants.find { it.id == peerId }
            if (participant != null) {
                activeParticipants.add(participant)
            }
        }

        updatePageCount()

        // With force, gridState is cleared before the new ids are recorded, so the transition is
        // computed without the previous grid state.
        if (force) {
            gridState.clear()
        }

        gridState.updateActiveParticipants(newPeerIds)

        // Compares requested id sets, not the participants actually found, so an id that has not
        // joined yet still counts as a change.
        if (oldActivePeerIds != newPeerIds) {
            emitEvent {
                it.onActiveParticipantsChanged(activeParticipants.distinctBy { p -> p.id })
            }
        }

        val transition = gridState.calculateTransitions(newPeerIds)

        // When nothing needs activating or deactivating, no work is sent to the room node.
        if (transition.toActivate.isEmpty() && transition.toDeactivate.isEmpty()) return

        executeGridTransition(transition)
    }

    /**
     * Peers are marked pending before the transition runs, so a join arriving meanwhile can see
     * the pending activation.
     */
    private suspend fun executeGridTransition(transition: GridTransition) {
        RtkLogger.debug(
            "ParticipantController::executeGridTransition=${transition.toActivate}::deactivate=${transition.toDeactivate}",
        )
        transition.toActivate.forEach { peerId ->
            gridState.addPendingActivation(peerId)
        }

        // Mark for deactivation as pending
        transition.toDeactivate.forEach { peerId ->
            gridState.addPendingDeactivation(peerId)
        }

        // On the JVM coroutine cancellation extends java.util.concurrent.CancellationException, so
        // it lands in the first branch. All other failures are logged and swallowed, and callers
        // carry on.
        try {
            supervisorScope(ParticipantControllerExecuteGridTransitionClosure2x3(transition, this))
        } catch (e: CancellationException) {
            // Job was cancelled
            RtkLogger.debug("ParticipantController::executeGridTransition::cancelled")
        } catch (e: Exception) {
            // Log but don't rethrow
            RtkLogger.error("ParticipantController::executeGridTransition::failed", e)
        }
    }

    /**
     * Values that are not String, Boolean, Number or UInt are sent as the text "not supported
     * format" followed by the value, not rejected. UInt needs its own branch because it is not a
     * Number.
     */
    override suspend fun broadcastMessage(
        type: String,
        data: Map<String, Any>,
    ) {
        RtkLogger.debug("ParticipantController::broadcastMessage::")
        val payload =
            buildJsonObject {
                data.forEach { (key, value) ->
                    val jsonPrimitive =
                        when (value) {
                            is String -> JsonPrimitive(value)
                            is Boolean -> JsonPrimitive(value)
                            is Number -> JsonPrimitive(value)
                            is UInt -> JsonPrimitive(value)
                            else -> JsonPrimitive("not supported format $value")
                        }
                    put(key, jsonPrimitive)
                }
            }
        (roomNodeController as MediaRoomController).broadcastMessage(type, payload)
    }

    /**
     * Returns a prioritized list of peer IDs to display on the grid, sized to the current page max
     * (accounting for self on-stage).
     *
     * The list is built in the following priority order:
     * 1. Selected peers that are eligible (joined) and have not yet been added.
     * 2. Selected peers present in the room but not yet registered as locally joined yet.
     * 3. Any remaining eligible joined participants not already included.
     *
     * A pinned participant that is no longer eligible is unpinned.
     *
     * @return The ordered list of peer IDs for the grid, trimmed to
     *         `maxParticipantsPerPage` (minus 1 if self is on-stage).
     */
    private fun buildBackfilledParticipantList(): List<String> {
        // In a webinar only on-stage peers are eligible. A selected peer that has joined but is
        // off stage is neither eligible nor partially joined, so it never appears.
        val eligibleParticipants =
            when (meetingType) {
                RtkMeetingType.WEBINAR -> joinedParticipants.filter { it.stageStatus == StageStatus.ON_STAGE }
                else -> joinedParticipants
            }
        val eligibleParticipantIds = eligibleParticipants.map { it.id }.toSet()

        // If the pinned participant is no longer eligible, clear the pin
        if (pinnedParticipantId != null && pinnedParticipantId !in eligibleParticipantIds) {
            pinnedParticipantId = null
        }

        val selectedPeerIds = selectedPeers.peers
        val selfId = selfParticipant.id
        val selfOnStage = selfParticipant.stageStatus == StageStatus.ON_STAGE
        // Example: max 6 with self on stage leaves 5 remote slots.
        val maxPeerOnScreen =
            when (selfOnStage) {
                true -> participantInfo.presetInfo.gridInfo.maxParticipantsPerPage - 1
                false -> participantInfo.presetInfo.gridInfo.maxParticipantsPerPage
            }

        // Keeps the order of selectedPeers.peers, so higher-priority selections take the first
        // slots.
        val selectedEligibleJoined =
            selectedPeerIds
                .filterNot { it == selfId }
                .filter { it in eligibleParticipantIds }
                .toSet()

        // Peers that have joined the room but not yet registered as locally joined participants
        val joinedParticipantIds = joinedParticipants.map { it.id }.toSet()
        val selectedEligiblePartiallyJoined =
            selectedPeerIds
                .filterNot { it == selfId }
                .filter { it !in eligibleParticipantIds && it !in joinedParticipantIds }
                .toSet()

        val finalPeerList = mutableListOf<String>()
        // Example: 5 slots, selected [x,y], x joined and y not yet joined. The list becomes [x,y],
        // then 3 other eligible peers in join order fill the rest.
        finalPeerList += selectedEligibleJoined.take(maxPeerOnScreen)

        var remainingSlots = maxPeerOnScreen - finalPeerList.size
        if (remainingSlots > 0) {
            val partiallyJoinedToAdd = selectedEligiblePartiallyJoined.take(remainingSlots)
            finalPeerList += partiallyJoinedToAdd
            remainingSlots -= partiallyJoinedToAdd.size
        }

        if (remainingSlots > 0) {
            val alreadyIncluded = finalPeerList.toSet()
            // The set built from the joined list keeps join order, so the earliest joiners fill
            // the remaining slots.
            finalPeerList +=
                eligibleParticipantIds
                    .filterNot { it == selfId }
                    .filter { it !in alreadyIncluded }
                    .take(remainingSlots)
        }

        return finalPeerList.take(maxPeerOnScreen)
    }

    override suspend fun refreshGridParticipants(force: Boolean) {
        // Does nothing off page 0. On page 0 the result goes through the 100 ms debounce.
        if (currentPageNumber != 0) return

        val finalPeerList = buildBackfilledParticipantList()

        updateActiveParticipants(finalPeerList, force)
    }

    override fun onSelectedPeersDiff(entries: List<PeerWithPriority>) {
        // Off page 0, selection changes are dropped, not stored for later.
        if (currentPageNumber != 0) return
        updateActiveParticipantsWithPriorities(entries, true)
    }

    override suspend fun setPage(newPageNumber: Int) {
        RtkLogger.debug(
            message = "ParticipantController::setPage::$newPageNumber::current::$currentPageNumber",
        )
        // Page 0 reuses the backfill; higher pages slice joinedParticipants.
        if (newPageNumber < 0) {
            throw IllegalArgumentException(
                "page number can't be less than 0",
            )
        } else if (newPageNumber == 0) {
            val backfilledPeerList = buildBackfilledParticipantList()
            processNewPage(backfilledPeerList, newPageNumber, currentPageNumber)
        } else {
            // Pages starting from 1:
            val compulsoryPeers = selectedPeers.compulsoryPeers
                .filter { peerId ->
                    joinedParticipants.any {
                        it.id == peerId
                    }
                }
            val pinnedPeers = compulsoryPeers.filter { it == pinnedParticipantId }
            val joinedPeerIds = joinedParticipants.map { it.id }
            var returnPeerIds: List<String>?
            var factor = (
                participantInfo.presetInfo.gridInfo.maxParticipantsPerPage -
                    (compulsoryPeers.size) - (pinnedPeers.size)
                )
            val start = (newPageNumber - 1) * factor
            var end = newPageNumber * factor
            if (end > joinedPeerIds.size) {
                end = joinedPeerIds.size
            }
            // A page past the end gives an empty range, leaving only compulsory and pinned ids.
            // Those ids can also appear in the slice, and the change event removes duplicates by
            // id.
            returnPeerIds = compulsoryPeers + pinnedPeers + joinedPeerIds.slice(start until end)
            processNewPage(returnPeerIds, newPageNumber, currentPageNumber)
        }
    }

    private fun processNewPage(
        peerIds: List<String>,
        pageNumber: Int,
        previousPageNumber: Int,
    ) {
        var returnPeerIds = peerIds
        // Ids with no joined participant are dropped here, but gridState still receives every
        // requested id.
        val newParticipants = getParticipantsArrayFrom(returnPeerIds)

        val oldActivePeerIds = activeParticipants.toSafeList().map { it.id }.toSet()
        val newActivePeerIds = returnPeerIds.toSet()

        if (pageNumber > 0) {
            activeParticipants.removeAll { activePeer ->
                activePeer.id == selfParticipant.id
            }
        }

        activeParticipants.clear()
        activeParticipants.addAll(newParticipants)

        gridState.updateActiveParticipants(newActivePeerIds)

        // A page change clears gridState and builds the transition directly: activate every new
        // non-self id, and deactivate every old non-self id that is not on the new page. Staying
        // on the same page uses an incremental diff.
        val transition =
            if (previousPageNumber != pageNumber) {
                gridState.clear()

                val selfId = selfParticipant.id
                GridTransition(
                    toActivate = newActivePeerIds.filter { it != selfId }.toSet(),
                    toDeactivate = oldActivePeerIds.filter { it != selfId && it !in newActivePeerIds }.toSet(),
                )
            } else {
                gridState.calculateTransitions(newActivePeerIds)
            }

        // Execute transitions
        if (transition.toActivate.isNotEmpty() || transition.toDeactivate.isNotEmpty()) {
            // The transition runs asynchronously, so the page count and change event below are
            // issued before activation finishes.
            scope.launch {
                executeGridTransition(transition)
            }
        }

        updatePageCount(pageNumber)

        if (oldActivePeerIds != newActivePeerIds) {
            emitEvent {
                it.onActiveParticipantsChanged(activeParticipants.distinctBy { p -> p.id })
            }
        }
    }

    /**
     * Keeps the order of the given ids and skips any id that is not joined.
     */
    private fun getParticipantsArrayFrom(array: List<String>): List<RtkRemoteParticipant> {
        val newParticipants = mutableListOf<RtkRemoteParticipant>()
        for (peerId in array) {
            val participant =
                joinedParticipants.find {
                    it.id == peerId
                } ?: continue

            newParticipants.add(participant)
        }
        return newParticipants
    }

    /**
     * Notifies whole-list listeners, per-participant listeners and flutterNotifier. The list sent
     * to flutterNotifier is based on screen share tracks.
     */
    override fun onPeerScreenShareStarted(participant: RtkRemoteParticipant) {
        participant._screenShareEnabled = true
        emitEvent {
            it.onScreenShareUpdate(participant, true)
        }
        dispatchParticipantUpdate(participant.id) { it.onScreenShareUpdate(participant, true) }
        flutterNotifier.triggerEvent(RtkEventType.OnScreenShareUpdate(screenShareParticipants))
    }

    /**
     * Only a participant still in the joined list is updated. Its screen share view is destroyed
     * after all notifications go out.
     */
    override fun onPeerScreenSharedEnded(participant: RtkRemoteParticipant) {
        val screenSharingParticipant = joinedParticipants.find {
            it.id == participant.id
        }
        if (screenSharingParticipant == null) {
            RtkLogger.warn(
                "ParticipantController::onPeerScreenSharedEnded::screenSharingParticipant " +
                    "with peerId ${participant.id} not found",
            )
            return
        }
        screenSharingParticipant._screenShareEnabled = false
        emitEvent {
            it.onScreenShareUpdate(participant, false)
        }
        dispatchParticipantUpdate(screenSharingParticipant.id) {
            it.onScreenShareUpdate(screenSharingParticipant, false)
        }
        flutterNotifier.triggerEvent(RtkEventType.OnScreenShareUpdate(screenShareParticipants))
        videoUtils?.destroyScreenShare(screenSharingParticipant)
    }

    /**
     * Listeners are stored by participant id, so they survive participant object replacement only
     * if the id stays the same.
     */
    override fun addParticipantUpdateListener(
        rtkMeetingParticipant: RtkMeetingParticipant,
        rtkParticipantUpdateListener: RtkParticipantUpdateListener,
    ) {
        participantUpdateMulticaster.addListener(rtkMeetingParticipant.id, rtkParticipantUpdateListener)
    }

    override fun removeParticipantUpdateListener(
        rtkMeetingParticipant: RtkMeetingParticipant,
        rtkParticipantUpdateListener: RtkParticipantUpdateListener,
    ) {
        participantUpdateMulticaster.removeListener(rtkMeetingParticipant.id, rtkParticipantUpdateListener)
    }

    override fun removeParticipantUpdateListeners(rtkMeetingParticipant: RtkMeetingParticipant) {
        participantUpdateMulticaster.clearListeners(rtkMeetingParticipant.id)
    }

    /**
     * Livestream meetings skip the peer-info prefetch. The fetch runs in the controller's scope
     * context.
     */
    override suspend fun handleSocketServiceRoomJoined() {
        withContext(scope.coroutineContext) {
            if (meetingType == RtkMeetingType.LIVESTREAM) return@withContext
            cacheHiveRoomPeersInfo()
        }
    }

    /**
     * runBlocking blocks the calling thread until the update finishes. The result is null for an
     * unknown peer or an unchanged status; otherwise it carries the old status and the updated
     * participant.
     */
    override fun updatePeerStageStatus(peerId: String, updatedStageStatus: StageStatus):
            IParticipantController.UpdatePeerStageStatusResult? {
        return runBlocking(scope.coroutineContext) {
            val participant = joinedParticipants.find { it.id == peerId }
            if (participant == null) {
                return@runBlocking null
            }
            val oldStageStatus = participant.stageStatus
            if (oldStageStatus == updatedStageStatus) {
                return@runBlocking null
            }
            participant._stageStatus = updatedStageStatus
            dispatchParticipantUpdate(peerId) { it.onUpdate(participant) }
            triggerOnUpdate()
            IParticipantController.UpdatePeerStageStatusResult(oldStageStatus, participant)
        }
    }

    override fun handleSelfPeerIdChange(oldPeerId: String, newPeerId: String) {
        // Listeners are copied before the old key is cleared, so none are lost in the move.
        participantUpdateMulticaster.copyListeners(oldPeerId, newPeerId)
        participantUpdateMulticaster.clearListeners(oldPeerId)
    }

    /**
     * Sends the participant's current audio flag, so the flag must be set before this call.
     */
    fun onAudioUpdate(participant: RtkMeetingParticipant) {
        dispatchParticipantUpdate(participant.id) { it.onAudioUpdate(participant, participant.audioEnabled) }
    }

    fun onVideoUpdate(participant: RtkMeetingParticipant) {
        dispatchParticipantUpdate(participant.id) { it.onVideoUpdate(participant, participant.videoEnabled) }
    }

    /**
     * Suppressed entirely until self has joined the room. Every emitted event is followed by
     * onUpdate with a fresh RtkParticipants snapshot.
     */
    override fun emitEvent(event: (RtkParticipantsEventListener) -> Unit) {
        if (!selfParticipant.roomJoined) return
        super.emitEvent(event)
        // update that some of the value of the participants state has been updated/
        // Added a new participant or removed an existing one
        super.emitEvent { it.onUpdate(RtkParticipants(this, hostController, waitlistController)) }
    }

    /**
     * Unlike emitEvent, this is not gated on self having joined the room.
     */
    fun triggerOnUpdate() {
        // update that some of the value of the participants state has been updated/
        // Added a new participant or removed an existing one
        super.emitEvent { it.onUpdate(RtkParticipants(this, hostController, waitlistController)) }
    }

    fun enableCache() {
        RtkLogger.debug("ParticipantController::enableCache::")
        videoUtils?.enableCache()
    }

    fun disableCache() {
        RtkLogger.debug("ParticipantController::disableCache::")
        videoUtils?.disableCache()
    }

    /**
     * Returns before listeners run, so callers cannot rely on listener side effects having
     * happened.
     */
    fun dispatchParticipantUpdate(participantId: String, updateCallback: (RtkParticipantUpdateListener) -> Unit) {
        mainScope.launch {
            participantUpdateMulticaster.multicastEvent(participantId, updateCallback)
        }
    }

    private fun handleRoomSocketServiceEvent(event: RoomStateSocketEvent) = when (event) {
        is RoomStateSocketEvent.JoinRoom -> {
            // Only non-self peers with a known stage status are cached. A later join for any other
            // peer finds no entry and is dropped.
            val peer = event.peerInfo
            if (peer.peerId == selfParticipant.id) {
                // no implementation needed for self join
            } else if (peer.stageStatus == null) {
                // no implementation needed for participants with null stage status
            } else {
                // Cache the peer info until the peer's join is processed
                hivePeerInfoCacheMap[peer.peerId] = peer
            }
        }
        is RoomStateSocketEvent.LeaveRoom -> {
            if (selfParticipant.id == event.peerId) {
                // no implementation needed for self peer leaving
            } else {
                // Builds a leave model so socket leaves follow the same path as other leaves.
                onPeerLeft(WebSocketPeerLeftModel(event.peerId))
            }
        }
    }

    /**
     * Returns null for self and for peers with no cached info. Example: a cache entry with
     * flags.recorderType "RECORDER" and no stage status yields a recorder flag set to true and
     * OFF_STAGE.
     */
    private fun getHiveJoinedMeetingParticipant(
        meetingPeerUser: WebSocketMeetingPeerUser,
    ): RtkRemoteParticipant? {
        var meetingParticipant: RtkRemoteParticipant? = null
        var populatedMeetingPeerUser: WebSocketMeetingPeerUser?
        if (meetingPeerUser.id != selfParticipant.id) {
            val peerInfo = hivePeerInfoCacheMap[meetingPeerUser.id] ?: return null
            // peerInfo will not be null
            hivePeerInfoCacheMap.remove(meetingPeerUser.id)
            val webSocketStageStatus = peerInfo.stageStatus?.toWebSocketStageStatus()
            // Display fields, flags, custom id, preset name and stage status come from the cache;
            // all other fields keep the incoming values.
            populatedMeetingPeerUser =
                meetingPeerUser.copy(
                    displayName = peerInfo.displayName,
                    displayPictureUrl = peerInfo.displayPictureUrl,
                    flags =
                        MeetingPeerFlags(
                            peerInfo.flags?.hiddenParticipant ?: false,
                            peerInfo.flags?.recorderType == "RECORDER",
                        ),
                    customParticipantId = peerInfo.customParticipantId,
                    participantMetadata =
                        meetingPeerUser.participantMetadata.copy(
                            presetName = peerInfo.presetName,
                        ),
                    stageStatus =
                        webSocketStageStatus
                            ?: WebSocketStageStatus.OFF_STAGE,
                )
            meetingParticipant =
                WebSocketMeetingPeerUser.toRtkRemoteParticipant(
                    populatedMeetingPeerUser,
                    selfParticipant,
                    this,
                    hostController,
                )
        }

        return meetingParticipant
    }

    /**
     * A failed fetch is logged and leaves the cache as it was. Fetched entries overwrite any
     * cached entry for the same id.
     */
    private suspend fun cacheHiveRoomPeersInfo() {
        try {
            val infoList = roomSocketHandler.getRoomPeersInfo()
            infoList.forEach {
                hivePeerInfoCacheMap[it.peerId] = it
            }
        } catch (exception: Exception) {
            RtkLogger.warn(
                "ParticipantController::cacheHiveRoomPeersInfo::failed to cache Hive RoomPeersInfo",
                exception,
            )
        }
    }

    /**
     * Waitlisted peers are skipped; the rest go through onPeerJoined, which still needs a cached
     * entry for each id.
     */
    fun handleSocketPeers(peers: List<Peer>) {
        for (peer in peers) {
            if (peer.waitlisted) continue
            onPeerJoined(peer.toWebSocketMeetingPeerUser())
        }
    }

    companion object {
        /**
         * Any other status, including off stage, maps to OFF_STAGE.
         */
        private fun StageStatus.toWebSocketStageStatus(): WebSocketStageStatus =
            when (this) {
                StageStatus.ON_STAGE -> WebSocketStageStatus.ON_STAGE
                StageStatus.REQUESTED_TO_JOIN_STAGE ->
                    WebSocketStageStatus.REQUESTED_TO_JOIN_STAGE
                StageStatus.ACCEPTED_TO_JOIN_STAGE ->
                    WebSocketStageStatus.ACCEPTED_TO_JOIN_STAGE
                else -> WebSocketStageStatus.OFF_STAGE
            }

        /**
         * Only id, userId, isHost, produce, hiddenParticipant, waitlisted and recorderType survive
         * the cache merge in getHiveJoinedMeetingParticipant. The other fields set here are
         * overwritten there.
         */
        private fun Peer.toWebSocketMeetingPeerUser(): WebSocketMeetingPeerUser {
            val webSocketStageStatus =
                this.stage_type?.toWebSocketStageStatus()
                    ?: WebSocketStageStatus.OFF_STAGE
            return WebSocketMeetingPeerUser(
                id = this.peer_id,
                userId = this.user_id,
                customParticipantId = this.custom_participant_id,
                displayName = this.display_name,
                displayPictureUrl = this.display_picture_url,
                isHost = false,
                stageStatus = webSocketStageStatus,
                produce = true,
                flags =
                    MeetingPeerFlags(
                        recorder = false,
                    ),
                participantMetadata =
                    MeetingPeerMetadata(
                        presetName = this.flags?.preset_name,
                    ),
                hiddenParticipant = this.flags?.hidden_participant ?: false,
                waitlisted = false,
                recorderType =
                    when (this.flags?.recorder_type) {
                        "RECORDER" -> WebSocketRecorderType.RECORDER
                        "LIVESTREAMER" -> WebSocketRecorderType.LIVESTREAMER
                        else -> WebSocketRecorderType.NONE
                    },
            )
        }

        /**
         * A missing or unlisted stage type maps to OFF_STAGE.
         */
        private fun StageType.toWebSocketStageStatus(): WebSocketStageStatus =
            when (this) {
                StageType.STAGE_TYPE_ON_STAGE -> WebSocketStageStatus.ON_STAGE
                StageType.STAGE_TYPE_REQUESTED_STAGE ->
                    WebSocketStageStatus.REQUESTED_TO_JOIN_STAGE
                StageType.STAGE_TYPE_APPROVED_STAGE ->
                    WebSocketStageStatus.ACCEPTED_TO_JOIN_STAGE
                else -> WebSocketStageStatus.OFF_STAGE
            }
    }

    /**
     * Each override from here on runs the InternalEvents default body; the qualified super selects
     * that supertype's implementation.
     */
    override fun onRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel) {
        super<InternalEvents>.onRoomJoined(webSocketJoinRoomModel)
    }

    override fun onWaitlistEntryAccepted() {
        super<InternalEvents>.onWaitlistEntryAccepted()
    }

    override fun onWaitlistEntryRejected() {
        super<InternalEvents>.onWaitlistEntryRejected()
    }

    override fun connectToRoomNode() {
        super<InternalEvents>.connectToRoomNode()
    }

    override fun disconnectFromRoomNode() {
        super<InternalEvents>.disconnectFromRoomNode()
    }

    override fun connectMedia() {
        super<InternalEvents>.connectMedia()
    }

    override fun disconnectMedia() {
        super<InternalEvents>.disconnectMedia()
    }

    override fun createProducers() {
        super<InternalEvents>.createProducers()
    }
}
