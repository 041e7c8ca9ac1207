/*
 * Tracks the meeting's remote participants and decides which of them appear on the paged grid and
 * receive media. Room socket events and direct calls (join, leave, mute, pin, screen share, stage
 * status) update three lists: joined peers, hidden peers (hidden or recorder flags) and active
 * peers. Page 0 is built from the selected-peer priorities and backfilled with other eligible
 * peers, while later pages are slices of the joined list. Each change to the active set goes
 * through GridState, which yields the peers to activate or deactivate at the room node, and
 * listeners hear of changes through EventEmitter and a per-participant multicaster. Many paths
 * read the lateinit selfParticipant without checking it, so it must be set before room events are
 * handled.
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
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketRecorderType
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketStageStatus
import com.mireto.realtimekit.socket.handlers.RoomPeerInfo
import com.mireto.realtimekit.socket.handlers.RoomSocketHandler
import com.mireto.realtimekit.socket.handlers.RoomStateSocketEvent
import com.mireto.realtimekit.socket.handlers.toWebSocketMeetingPeerUser
import com.mireto.realtimekit.stage.StageStatus
import com.mireto.realtimekit.utils.ReadHeavyMutableList
import com.mireto.realtimekit.utils.WriteHeavyMutableList
import com.mireto.realtimekit.waitingroom.BaseWaitlistController
import com.shepeliev.webrtckmp.VideoTrack
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import socket.room.Peer
import socket.room.StageType

/**
 * Stage-status reconciliation gate. Returns true when [incoming] is anything other than
 * `OFF_STAGE` and differs from [existing].
 *
 * Pure function.
 */
fun shouldReconcileStageStatus(
    incoming: StageStatus,
    existing: StageStatus
): Boolean = incoming != StageStatus.OFF_STAGE && incoming != existing

/**
 * Returns true when [peerInfo] should be filtered out of the peers the controller registers
 * from the `roomJoined` snapshot: it's our own id, it's already in [existingIds],
 * or it's waitlisted.
 *
 * Pure function.
 */
fun shouldSkipRoomPeer(
    peerInfo: RoomPeerInfo,
    selfId: String,
    existingIds: Set<String>
): Boolean = peerInfo.peerId == selfId ||
    peerInfo.peerId in existingIds ||
    peerInfo.waitlisted

/**
 * Returns true when a peer should be marked as media-only: the socket participant snapshot
 * does NOT contain the peer's id.
 *
 * Pure function.
 */
fun isMediaOnlyPeer(peerId: String, socketSnapshotIds: Set<String>): Boolean =
    peerId !in socketSnapshotIds

/**
 * Builds the page-0 peer list: fill to [maxPeerOnScreen] picking self-excluded peers
 * that are eligible, walking [selectedPeerIds] first; fall back to
 * the eligible participant ids for any remaining slots.
 *
 * Pure function.
 */
fun buildPage0PeerList(
    selfId: String,
    selectedPeerIds: List<String>,
    eligibleParticipantIds: Set<String>,
    maxPeerOnScreen: Int
): List<String> {
    // Example: selfId s, selectedPeerIds [s, a, x, b], eligible {a, b, c, d} iterating in that
    // order, max 3. The first loop takes a and b, skipping s as self and x as not eligible. The
    // second loop adds c, which gives [a, b, c].
    val finalPeerList = mutableListOf<String>()

    // Walk selectedPeerIds in order, skipping self + peers that aren't eligible.
    for (peerId in selectedPeerIds) {
        // The size is checked before each add, so a maxPeerOnScreen of zero or less yields an
        // empty list.
        if (finalPeerList.size >= maxPeerOnScreen) break
        if (peerId == selfId) continue
        // Drops selected ids that have left or are not eligible, such as off-stage peers in a
        // webinar when the caller filters by stage.
        if (peerId !in eligibleParticipantIds) continue
        finalPeerList.add(peerId)
    }

    // Fill remaining slots from eligible participants.
    if (finalPeerList.size < maxPeerOnScreen) {
        // Snapshot of the first loop's picks only; ids added by the second loop are not in it, but
        // the set yields each id once, so nothing repeats.
        val alreadyAdded = finalPeerList.toSet()
        for (participantId in eligibleParticipantIds) {
            if (finalPeerList.size >= maxPeerOnScreen) break
            if (participantId == selfId) continue
            if (participantId in alreadyAdded) continue
            finalPeerList.add(participantId)
        }
    }

    return finalPeerList
}

/**
 * roomNodeController receives activation, deactivation and broadcast calls. roomSocketHandler
 * supplies join and leave events and peer snapshots. participantUpdateMulticaster fans out
 * per-participant callbacks. scope runs the event collection and the grid and activation jobs.
 */
internal class ParticipantController(
  private val participantInfo: ParticipantInfo,
  internal val videoUtils: IRtkVideoUtils?,
  private val hostController: IHostController,
  internal val roomNodeController: IRoomNodeController,
  private val scope: CoroutineScope,
  private val flutterNotifier: IEventController,
  private val meetingType: RtkMeetingType,
  private val roomSocketHandler: RoomSocketHandler,
  private val participantUpdateMulticaster:
    EventMulticaster<String, RtkParticipantUpdateListener>,
) : EventEmitter<RtkParticipantsEventListener>(), IParticipantController, InternalEvents {
  /**
   * Must be assigned before room events, joins or emitted events are handled, because those paths
   * read it without a check. The self property gives a null-safe view of it.
   */
  internal lateinit var selfParticipant: RtkSelfParticipant

  /**
   * Every visible remote peer that has joined; hidden and recorder peers go to hiddenParticipants
   * instead. Its order defines the slices shown on pages above 0.
   */
  internal val joinedParticipants =
    WriteHeavyMutableList<RtkRemoteParticipant>()

  /**
   * Peers on the grid for the current page. It is cleared and rebuilt on each update rather than
   * diffed.
   */
  internal val activeParticipants =
    ReadHeavyMutableList<RtkRemoteParticipant>()

  /**
   * Hidden and recorder peers. They never enter the grid or fire join events, and a later join for
   * one of these ids is ignored.
   */
  private val hiddenParticipants =
    ReadHeavyMutableList<RtkRemoteParticipant>()

  /**
   * Id of the pinned remote peer; a pin on self is tracked by selfParticipant instead. It is
   * cleared when that peer leaves or falls out of the eligible page-0 set.
   */
  private var pinnedParticipantId: String? = null
  /**
   * Set only when the speaker id matches a joined peer, and cleared when no speaker is reported.
   */
  internal var activeSpeakerId: String? = null
  /**
   * Read by handleSocketServiceRoomJoined and by every onUpdate snapshot, so it must be set before
   * either runs.
   */
  internal lateinit var waitlistController: BaseWaitlistController

  /**
   * Recomputed on each read by scanning joined peers for a screen-share track.
   */
  internal val screenShareParticipants: List<RtkRemoteParticipant>
    get() = joinedParticipants.filter {
      return@filter it._screenShareTrack != null
    }

  /**
   * Null when nothing is pinned, when self holds the pin, or when the pinned id has no joined
   * peer.
   */
  internal val pinnedParticipant: RtkRemoteParticipant?
    get() = joinedParticipants.find {
      return@find it.id == pinnedParticipantId
    }

  internal val self: RtkSelfParticipant?
    get() {
      // Lets callers probe self before the lateinit field is set, without the access exception.
      if (!::selfParticipant.isInitialized) {
        return null
      }
      return selfParticipant
    }

  // Manages all grid-related state in one place
  internal val gridState = GridState()

  /**
   * Holds the priority-ordered selected peers, the compulsory peers and the active-speaker flow
   * that drive page 0 and the compulsory part of later pages.
   */
  private val selectedPeers = RtkSelectedPeers()

  // Returns a copy of active participant IDs that are currently on screen
  override val currentActiveGridParticipants: MutableSet<String>
    get() {
      // Return a defensive copy to prevent external mutations
      return gridState.activeParticipantIds.toMutableSet()
    }

  /**
   * Starts at zero pages. updatePageCount replaces it, and currentPageNumber is read from it.
   */
  override var gridPagesInfo =
    GridInfo(
      pageCount = 0,
      currentPageNumber = 0,
      isNextPagePossible = false,
      isPreviousPagePossible = false
    )
    private set

  private var requestedPageNumber = 0

  /**
   * Separate main-dispatcher scope, used only to deliver per-participant listener callbacks.
   */
  private val mainScope = MainScope()

  init {
    // Collection starts as soon as the object is built, so the lateinit fields must be set before
    // the first event arrives.
    subscribeToMeetingRoomEvents()
  }

  internal fun releaseListeners() {
    // Clears the per-participant listeners for every id; the meeting-wide EventEmitter listeners
    // are not touched here.
    participantUpdateMulticaster.clearAll()
  }

  private fun subscribeToMeetingRoomEvents() {
    // Join and leave events from the room socket reach onPeerJoined and onPeerLeft through
    // handleRoomSocketServiceEvent.
    roomSocketHandler.getRoomEvents().onEach {
      handleRoomSocketServiceEvent(it)
    }.launchIn(scope)

    // Speaker changes that arrive before self is set are dropped, not queued.
    selectedPeers.activeSpeakerId.onEach {
      if (::selfParticipant.isInitialized) {
        onHiveActiveSpeakerChanged(it)
      }
    }.launchIn(scope)
  }

  override fun getVideoView(rtkMeetingParticipant: RtkMeetingParticipant): VideoView? {
    return videoUtils?.getVideoView(rtkMeetingParticipant)
  }

  override fun getScreenShareView(rtkMeetingParticipant: RtkMeetingParticipant): VideoView? {
    // The error is logged both when videoUtils is null and when it returns no view for this
    // participant.
    this.videoUtils?.let {
      val videoView = it.getScreenShareView(rtkMeetingParticipant)
      if (videoView != null) {
        return videoView
      }
    }
    RtkLogger.error("ParticipantController::getScreenShareView::videoUtils is null")
    return null
  }

  /**
   * Registers a remote peer from a socket user, or reconciles its stage status if it is already
   * joined, then updates paging and the grid.
   */
  internal fun onPeerJoined(meetingPeerUser: WebSocketMeetingPeerUser) {
    if (meetingPeerUser.id == selfParticipant.id) {
      return
    }

    val rtkRemoteParticipant =
      WebSocketMeetingPeerUser.toRtkRemoteParticipant(
        meetingPeerUser,
        selfParticipant,
        this,
        hostController
      )

    // A null conversion result means the peer is ignored.
    rtkRemoteParticipant ?: return

    val isHiddenOrRecorder =
      rtkRemoteParticipant.flags.hiddenParticipant || rtkRemoteParticipant.flags.recorder

    // Self was already excluded at the top. Hidden and recorder peers stop here, before any grid
    // change or join event.
    if (isHiddenOrRecorder && rtkRemoteParticipant.id != selfParticipant.id) {
      hiddenParticipants.add(rtkRemoteParticipant)
      return
    }

    // A peer first recorded as hidden stays hidden even if a later join carries different flags.
    if (hiddenParticipants.any { it.id == rtkRemoteParticipant.id }) {
      RtkLogger.debug(
        "ParticipantController::onPeerJoined::skipped_hidden::${rtkRemoteParticipant.id}"
      )
      return
    }

    val existingJoined = joinedParticipants.find { it.id == rtkRemoteParticipant.id }
    if (existingJoined == null) {
      joinedParticipants.add(rtkRemoteParticipant)
      // The grid already wanted this peer, but the transition skipped it because it had not joined
      // yet. It is activated now, and the pending mark is cleared whether or not the call
      // succeeds.
      if (gridState.pendingActivations.contains(rtkRemoteParticipant.id)) {
        scope.launch {
          try {
            roomNodeController.activatePeers(listOf(rtkRemoteParticipant.id))
            gridState.markPeerActivated(rtkRemoteParticipant.id)
            RtkLogger.debug(
              "ParticipantController::onPeerJoined::activated_pending_peer::${rtkRemoteParticipant.id}"
            )
          } catch (exception: Exception) {
            RtkLogger.error(
              "ParticipantController::onPeerJoined::activation_failed::${rtkRemoteParticipant.id}",
              exception
            )
            // Still clear pending state to restore consistency
            gridState.markPeerActivated(rtkRemoteParticipant.id)
          }
        }
      }
    } else {
      // A repeat join only updates stage status, and only through shouldReconcileStageStatus, so
      // an incoming OFF_STAGE never demotes an existing peer.
      val incomingStageStatus =
        StageStatus.fromWebsocketStageStatus(meetingPeerUser.stageStatus)
      if (shouldReconcileStageStatus(incomingStageStatus, existingJoined.stageStatus)) {
        existingJoined._stageStatus = incomingStageStatus
        RtkLogger.debug(
          "ParticipantController::onPeerJoined::updated_stage_status::${rtkRemoteParticipant.id}::${existingJoined.stageStatus}"
        )
        // Stage status decides eligibility in webinars, so page 0 is rebuilt.
        scope.launch {
          refreshGridParticipants(false)
        }
      }
    }

    // Only a first-time join updates the page count and fires onParticipantJoin.
    if (existingJoined == null) {
      updatePageCount()
      emitEvent { it.onParticipantJoin(rtkRemoteParticipant) }

      // On page 0 the backfill can pick up the newcomer. On later pages the current page is
      // rebuilt only while it has free slots. Example: with 6 per page and 4 active on page 2,
      // setPage(2) runs again and takes the new peer if it falls within joined indexes 6 to 11.
      val currentPage = currentPageNumber
      if (currentPage == 0) {
        scope.launch {
          refreshGridParticipants(false)
        }
      } else if (activeParticipants.size < participantInfo.presetInfo.gridInfo.maxParticipantsPerPage) {
        scope.launch {
          setPage(currentPage)
        }
      }
    }
  }

  /**
   * Removes a joined peer, tears down its views and pin, fixes paging, and schedules a grid
   * refresh. A hidden peer is only dropped from the hidden list.
   */
  internal fun onPeerLeft(peerId: String) {
    if (peerId == selfParticipant.id) {
      return
    }

    // A hidden leaver is removed from hiddenParticipants only, with no events and no grid change.
    var hiddenParticipantLeft = false
    // Look the peer up in joined participants first, otherwise remove it from hidden
    var rtkRemoteParticipant = joinedParticipants.find { it.id == peerId }
    if (rtkRemoteParticipant == null) {
      hiddenParticipantLeft = hiddenParticipants.removeAll { it.id == peerId }
    }
    // Records, before removal, whether the leaver was on the page-0 grid.
    var refreshGridHive = false

    // Check if peer was in active participants BEFORE removing
    if (activeParticipants.any { it.id == rtkRemoteParticipant?.id }) {
      // Only refresh if we're on page 0
      if (currentPageNumber == 0) {
        refreshGridHive = true
      }
    }

    // Returns for hidden leavers and for ids that match no known peer.
    if (hiddenParticipantLeft || rtkRemoteParticipant == null) {
      return
    }

    // A sharer who leaves has its screen-share view torn down and its share reported as ended.
    if (rtkRemoteParticipant._screenShareTrack != null) {
      videoUtils?.destroyScreenShare(rtkRemoteParticipant)
      emitEvent { it.onScreenShareUpdate(rtkRemoteParticipant, false) }
    }
    // A pinned leaver is unpinned with both callbacks before removal, because the lookup needs it
    // to still be in joinedParticipants.
    if (pinnedParticipantId != null && rtkRemoteParticipant.id == pinnedParticipantId) {
      val unpinnedParticipant = joinedParticipants.find { it.id == pinnedParticipantId }
      pinnedParticipantId = null
      unpinnedParticipant?.let { unpinned ->
        dispatchParticipantUpdate(unpinned.id) {
          it.onUnpinned(unpinned)
        }
        emitEvent { it.onParticipantUnpinned(unpinned) }
      }
    }

    // Remove participant from joined list
    joinedParticipants.remove(rtkRemoteParticipant)
    // Its camera view is destroyed along with it.
    videoUtils?.destroyView(rtkRemoteParticipant)

    // Check if leaving participant was in active/visible participants
    val wasInActive = activeParticipants.any { it.id == rtkRemoteParticipant.id }

    // Recalculate page count after participant leaves
    updatePageCount()

    // If we're on page 1 and the count dips below the per-page maximum, go back to page 0
    val currentPage = currentPageNumber
    // Goes back to page 0 only when the leaver was on screen on page 1 and the joined count is now
    // below one page. Otherwise the current page is rebuilt so the slice closes the gap. Example:
    // with 6 per page, 6 joined and page 1 showing, an active peer leaves, 5 is below 6, and
    // setPage(0) runs.
    if (wasInActive && currentPage == 1 &&
      joinedParticipants.size < participantInfo.presetInfo.gridInfo.maxParticipantsPerPage) {
      scope.launch {
        setPage(0)
      }
    } else {
      scope.launch {
        setPage(currentPage)
      }
    }

    emitEvent {
      it.onParticipantLeave(rtkRemoteParticipant)
    }

    // Refresh the grid once if needed
    if (refreshGridHive) {
      // On page 0, either branch schedules exactly one refresh. The second branch covers leavers
      // that were not on the grid, so their freed backfill slot is reconsidered.
      // refreshGridParticipants itself returns on later pages.
      scope.launch {
        refreshGridParticipants(false)
      }
    } else if (rtkRemoteParticipant != null) {
      // If this is an open peer on page 0, refill from joined peers
      if (currentPageNumber == 0) {
        scope.launch {
          refreshGridParticipants(false)
        }
      }
    }
  }

  /**
   * Recomputes gridPagesInfo from the joined count. The page number is a parameter so
   * processNewPage can record the new page, because currentPageNumber only changes here.
   */
  private fun updatePageCount(currentPageNumber: Int = this.currentPageNumber) {
    val remotePeersCount = joinedParticipants.size

    val nextPages: Int
    // Name as it stands: true for webinar meetings, which stay at one page with no navigation.
    val isRecordingStarted = meetingType == RtkMeetingType.WEBINAR

    // Example for a non-webinar meeting with 6 per page: 13 joined gives ceil(13/6)+1 = 4 pages (0
    // to 3), so next is possible up to page 2. 12 joined gives 3 pages. Fewer than 6 joined gives
    // one page.
    if (remotePeersCount >= participantInfo.presetInfo.gridInfo.maxParticipantsPerPage && !isRecordingStarted) {
      nextPages = ceil(
        joinedParticipants.size.toFloat() /
          participantInfo.presetInfo.gridInfo.maxParticipantsPerPage
      ).toInt() + 1
    } else {
      nextPages = 1
    }

    val newGridInfo = gridPagesInfo.copy(
      pageCount = nextPages,
      currentPageNumber = currentPageNumber,
      isNextPagePossible = currentPageNumber < (nextPages - 1) && !isRecordingStarted,
      isPreviousPagePossible = currentPageNumber > 0 && !isRecordingStarted
    )

    // GridInfo is a data class, so equality is by value and an unchanged snapshot is not replaced.
    if (newGridInfo != gridPagesInfo) {
      gridPagesInfo = newGridInfo
    }
  }

  /**
   * Unknown ids are logged and ignored; otherwise the flag is stored and per-participant listeners
   * are told.
   */
  internal fun onPeerAudioMuted(peerId: String) {
    val joinedParticipant = joinedParticipants.find { it.id == peerId }
    if (joinedParticipant == null) {
      RtkLogger.warn("ParticipantController::onPeerAudioMuted::joinedParticipant with peerId $peerId not found")
      return
    }
    joinedParticipant._audioEnabled = false
    onAudioUpdate(joinedParticipant)
  }

  internal fun onPeerAudioUnmuted(peerId: String) {
    val joinedParticipant = joinedParticipants.find { it.id == peerId }
    if (joinedParticipant == null) {
      RtkLogger.warn("ParticipantController::onPeerAudioUnmuted::joinedParticipant with peerId $peerId not found")
      return
    }
    joinedParticipant._audioEnabled = true
    onAudioUpdate(joinedParticipant)
  }

  /**
   * Muting video also destroys the peer's view. Unmuting here only sets the flag and notifies.
   */
  fun onPeerVideoMuted(peerId: String) {
    val joinedParticipant = joinedParticipants.find { it.id == peerId }
    if (joinedParticipant == null) {
      RtkLogger.warn("ParticipantController::onPeerVideoMuted::joinedParticipant with peerId $peerId not found")
      return
    }
    joinedParticipant._videoEnabled = false
    videoUtils?.destroyView(joinedParticipant)
    onVideoUpdate(joinedParticipant)
  }

  fun onPeerVideoUnmuted(peerId: String) {
    val joinedParticipant = joinedParticipants.find { it.id == peerId }
    if (joinedParticipant == null) {
      RtkLogger.warn("ParticipantController::onPeerVideoUnmuted::joinedParticipant with peerId $peerId not found")
      return
    }
    joinedParticipant._videoEnabled = true
    onVideoUpdate(joinedParticipant)
  }

  /**
   * Acts on the given object directly, without checking that it is in joinedParticipants.
   */
  override fun onParticipantVideoMuted(participant: RtkRemoteParticipant) {
    participant._videoEnabled = false
    videoUtils?.destroyView(participant)
    onVideoUpdate(participant)
  }

  /**
   * The new track is stored on the participant before listeners are notified.
   */
  override fun onParticipantVideoUnmuted(participant: RtkRemoteParticipant, videoTrack: VideoTrack) {
    participant._videoEnabled = true
    participant._videoTrack = videoTrack
    onVideoUpdate(participant)
  }

  /**
   * A null id unpins. A blank id is rejected. Otherwise the previous pin, on self or a remote
   * peer, is cleared first, then the pin goes to self or is recorded for a remote peer whose media
   * is activated.
   */
  internal fun onPinPeer(pinnedPeerId: String?) {
    RtkLogger.debug("ParticipantController::onPinPeer")

    fun unpinCurrent() {
      // runCatching treats a selfParticipant that is not yet set as not pinned instead of
      // throwing.
      val currentlyPinnedSelf = runCatching { selfParticipant.isPinned }.getOrDefault(false)
      if (currentlyPinnedSelf) {
        selfParticipant.selfController.onUnpinned()
        return
      }

      pinnedParticipantId?.let { currentId ->
        RtkLogger.debug("ParticipantController::setCurrentPeerAsNotPinned::$currentId")
        // If the pinned id no longer matches a joined peer, the id is cleared without any
        // callbacks.
        joinedParticipants.toSafeList()
          .find { it.id == currentId }
          ?.let { unpinnedParticipant ->
            pinnedParticipantId = null
            dispatchParticipantUpdate(unpinnedParticipant.id) {
              it.onUnpinned(unpinnedParticipant)
            }
            emitEvent { it.onParticipantUnpinned(unpinnedParticipant) }
          } ?: run {
          pinnedParticipantId = null
        }
      }
    }

    if (pinnedPeerId == null) {
      unpinCurrent()
      return
    }

    if (pinnedPeerId.isBlank()) {
      RtkLogger.error("ParticipantController::onPinPeer::received blank peerId")
      return
    }

    // First remove pin from the previous participant
    unpinCurrent()

    val isSelfPin = runCatching { pinnedPeerId == selfParticipant.id }.getOrDefault(false)
    if (isSelfPin) {
      selfParticipant.selfController.onPinned()
      return
    }

    // Recorded even when no joined peer has this id yet. In that case no pin callbacks fire, and
    // the next page-0 build clears the id if it is not eligible.
    pinnedParticipantId = pinnedPeerId
    joinedParticipants.find { it.id == pinnedPeerId }?.let {
      dispatchParticipantUpdate(it.id) { listener -> listener.onPinned(it) }
      emitEvent { listener -> listener.onParticipantPinned(it) }
    }

    // Activation for a remote pin is requested whatever the current page or grid state.
    scope.launch { roomNodeController.activatePeers(listOf(pinnedPeerId)) }
  }

  /**
   * Ids that match no joined peer are logged and leave activeSpeakerId unchanged.
   */
  private fun onActiveSpeaker(id: String) {
    RtkLogger.debug("ParticipantController::onActiveSpeaker::")
    val participant = joinedParticipants.find { it.id == id }
    if (participant != null) {
      activeSpeakerId = participant.id
      emitEvent { listener -> listener.onActiveSpeakerChanged(participant) }
    } else {
      RtkLogger.warn("ParticipantController::onActiveSpeaker::did not find active")
    }
  }

  private fun onNoActiveSpeaker() {
    RtkLogger.debug("ParticipantController::onNoActiveSpeaker::")
    activeSpeakerId = null
    emitEvent { listener -> listener.onActiveSpeakerChanged(null) }
  }

  /**
   * A null or blank id means no active speaker.
   */
  private fun onHiveActiveSpeakerChanged(activeSpeakerId: String?) {
    if (!activeSpeakerId.isNullOrBlank()) {
      onActiveSpeaker(activeSpeakerId)
    } else {
      onNoActiveSpeaker()
    }
  }

  override fun handleRoomJoined(peers: List<WebSocketMeetingPeerUser>) {
    val knownPeerIds = (joinedParticipants.map { it.id } + hiddenParticipants.map { it.id }).toHashSet()

    // Remote peers are only checked here, not added
    for (peer in peers) {
      if (peer.id == selfParticipant.id) {
        continue
      }

      if (isMediaOnlyPeer(peer.id, knownPeerIds)) {
        continue
      }
    }
  }

  /**
   * Turns the selected ids into priorities and records them without refreshing the grid; the check
   * on the line below limits this to page 0.
   */
  internal fun onSelectedPeers(peerIds: List<String>, compulsoryPeers: List<String>?) {
    // For page 0, use incremental updates instead of full replacement
    // This avoids unnecessary add/remove operations for peers that are already active
    if (requestedPageNumber == 0) {
      val peerIdsMutable = peerIds.toMutableList()
      val compulsoryPeersMutable = (compulsoryPeers ?: emptyList()).toMutableList()
      // Selected peers get 1, 2, ... in order and compulsory peers get -1, -2, .... Example:
      // peerIds [a, b] and compulsory [c] give (a,1), (b,2), (c,-1).
      val peersWithPriority = peerIdsMutable.mapIndexed { index, peerId ->
        PeerWithPriority(peerId, index + 1) // Priority starts from 1
      }.toMutableList()

      val compulsoryPeerWithPriority = compulsoryPeersMutable.mapIndexed { index, peerId ->
        // Negative priority for compulsory peers
        PeerWithPriority(peerId, -(index + 1))
      }
      peersWithPriority.addAll(compulsoryPeerWithPriority)

      if (peersWithPriority.isNotEmpty()) {
        updateActiveParticipantsWithPriorities(peersWithPriority)
      }
    }
  }

  /**
   * Only records priorities into selectedPeers. The grid changes only when refresh is true or a
   * later refresh reads the new priorities.
   */
  override fun updateActiveParticipantsWithPriorities(
    peersWithPriority: List<PeerWithPriority>,
    refresh: Boolean,
  ) {
    // Record the priority of each peer in the batch
    peersWithPriority.forEach { peerWithPriority ->
      selectedPeers.add(peerWithPriority.peerId, peerWithPriority.priority)
    }

    if (refresh) {
      scope.launch {
        refreshGridParticipants(false)
      }
    }
  }

  /**
   * Latest arguments for the debounced update. A newer call overwrites them before the wait ends.
   */
  private var pendingUpdateParams: Pair<List<String>, Boolean>? = null
  private var updateActiveParticipantsJob: kotlinx.coroutines.Job? = null
  /**
   * Each call cancels the previous job and restarts the 100 ms wait, so a burst of calls applies
   * only the last arguments. It returns at once, and the update runs later in scope.
   */
  override suspend fun updateActiveParticipants(peerIds: List<String>, force: Boolean) {
    pendingUpdateParams = Pair(peerIds, force)
    // Cancel any pending job
    updateActiveParticipantsJob?.cancel()
    updateActiveParticipantsJob = scope.launch {
      // Wait for 100ms - if a new request comes, this job gets cancelled
      delay(100.milliseconds)
      // The pending arguments are taken and cleared before the update runs, so a call arriving
      // while it runs keeps its own arguments instead of losing them.
      val params = pendingUpdateParams
      pendingUpdateParams = null
      params?.let { (peerIds, force) ->
        executeUpdateActiveParticipants(peerIds, force)
      }
    }
  }

  /**
   * Replaces the active list with the joined peers among peerIds, in the given order, then diffs
   * through GridState and applies the transition. Ids that have not joined are left out of the
   * active list but still passed to GridState.
   */
  private suspend fun executeUpdateActiveParticipants(
    peerIds: List<String>,
    force: Boolean,
  ) {
    // Captured before the clear, so the change event fires only when the set of ids differs.
    val oldActivePeerIds = activeParticipants.toSafeList().map { it.id }.toSet()
    val newPeerIds = peerIds.toSet()

    // Update active participants list to the full desired set (not a diff!)
    activeParticipants.clear()
    for (peerId in peerIds) {
      joinedParticipants.find { it.id == peerId }?.let { activeParticipants.add(it) }
    }

    updatePageCount()

    if (force) {
      gridState.clear()
    }

    gridState.updateActiveParticipants(newPeerIds)

    if (oldActivePeerIds != newPeerIds) {
      emitEvent {
        it.onActiveParticipantsChanged(activeParticipants.distinctBy { it.id })
      }
    }
    // Calculate what needs to change
    val transitions = gridState.calculateTransitions(newPeerIds)

    // An empty transition means nothing needs to go to the room node.
    if (transitions.toActivate.isEmpty() && transitions.toDeactivate.isEmpty()) {
      return
    }

    // Execute transitions
    executeGridTransition(transitions)
  }

  /**
   * Every peer is marked pending before the work starts, so onPeerJoined can still activate a
   * target that had not joined yet. The block runs under supervisorScope, so one failing child
   * does not cancel its siblings. Failures and cancellation are logged, not rethrown.
   */
  private suspend fun executeGridTransition(transitions: GridTransition) {
    RtkLogger.debug(
      "ParticipantController::executeGridTransition=${transitions.toActivate}::deactivate=${transitions.toDeactivate}"
    )
    transitions.toActivate.forEach { peerId ->
      gridState.addPendingActivation(peerId)
    }
    transitions.toDeactivate.forEach { peerId ->
      gridState.addPendingDeactivation(peerId)
    }

    try {
      supervisorScope(
        ParticipantControllerExecuteGridTransitionClosure2x3(transitions, this@ParticipantController)
      )
    } catch (cancel: CancellationException) {
      RtkLogger.debug("ParticipantController::executeGridTransition::cancelled")
    } catch (exception: Exception) {
      RtkLogger.error("ParticipantController::executeGridTransition::failed", exception)
    }
  }

  /**
   * Strings, booleans, numbers and UInt keep their JSON type. Any other value, including null and
   * nested maps, becomes the text "not supported format" followed by the value. Requires
   * roomNodeController to be a MediaRoomController, because the cast throws otherwise.
   */
  override suspend fun broadcastMessage(type: String, data: Map<String, Any?>) {
    RtkLogger.debug("ParticipantController::broadcastMessage::")
    val dataObj =
      buildJsonObject {
        data.forEach { (key, value) ->
          put(
            key,
            when (value) {
              is String -> JsonPrimitive(value)
              is Boolean -> JsonPrimitive(value)
              is Number -> JsonPrimitive(value)
              is UInt -> JsonPrimitive(value)
              else -> JsonPrimitive("not supported format $value")
            },
          )
        }
      }
    (roomNodeController as MediaRoomController)
      .broadcastMessage(type, dataObj)
  }

  /**
   * Same value mapping and cast as broadcastMessage, sent to the given meeting ids.
   */
  override suspend fun broadcastMessageToMeetings(
    type: String,
    meetingIds: List<String>,
    data: Map<String, Any?>,
  ) {
    RtkLogger.debug("ParticipantController::broadcastMessageToMeetings::")
    val dataObj =
      buildJsonObject {
        data.forEach { (key, value) ->
          put(
            key,
            when (value) {
              is String -> JsonPrimitive(value)
              is Boolean -> JsonPrimitive(value)
              is Number -> JsonPrimitive(value)
              is UInt -> JsonPrimitive(value)
              else -> JsonPrimitive("not supported format $value")
            },
          )
        }
      }
    (roomNodeController as MediaRoomController)
      .broadcastMessageToMeetings(type, meetingIds, dataObj)
  }

  /**
   * Builds the page-0 list. In webinars only on-stage peers are eligible. One slot is kept for
   * self when self is on stage, so 9 per page leaves 8 remote slots.
   */
  private fun buildBackfilledParticipantList(): List<String> {
    val eligibleParticipants =
      if (meetingType == RtkMeetingType.WEBINAR) {
        joinedParticipants.filter {
          return@filter it.stageStatus == StageStatus.ON_STAGE
        }
      } else {
        joinedParticipants
      }

    val joinedPeerIds = eligibleParticipants.map { it.id }.toSet()

    // A pin whose id is no longer eligible is cleared here without unpin callbacks.
    if (pinnedParticipantId != null && !joinedPeerIds.contains(pinnedParticipantId)) {
      pinnedParticipantId = null
    }

    val selectedPeersList = selectedPeers.peers;

    val maxPeerOnScreen =
      if (selfParticipant.stageStatus == StageStatus.ON_STAGE) {
        participantInfo.presetInfo.gridInfo.maxParticipantsPerPage - 1
      } else {
        participantInfo.presetInfo.gridInfo.maxParticipantsPerPage
      }

    return buildPage0PeerList(
      selfParticipant.id,
      selectedPeersList,
      joinedPeerIds,
      maxPeerOnScreen,
    )
  }

  /**
   * Does nothing off page 0. On page 0 it sends the rebuilt list through the debounced
   * updateActiveParticipants, so it returns before the grid changes.
   */
  override suspend fun refreshGridParticipants(force: Boolean) {
    if(currentPageNumber != 0) return
    val finalPeerList = buildBackfilledParticipantList()

    // Reuse updateActiveParticipants which already has debouncing (100ms) and cancellation
    updateActiveParticipants(finalPeerList, force)
  }

  /**
   * Off page 0 the diff is dropped entirely, and its priorities are not recorded either.
   */
  override fun onSelectedPeersDiff(entries: List<PeerWithPriority>) {
    if (currentPageNumber != 0) {
      return;
    }
    updateActiveParticipantsWithPriorities(entries, true)
  }

  /**
   * Page 0 uses the backfilled list. A page above 0 shows the compulsory peers that have joined,
   * the pinned id again if it is compulsory, and a slice of joined ids sized by the slots left.
   * Example: 6 per page with a joined compulsory peer c that is also pinned gives effectiveCount
   * 6-1-1 = 4, and page 2 covers joined indexes 4 to 7.
   */
  override suspend fun setPage(newPageNumber: Int) {
    RtkLogger.debug("ParticipantController::setPage::$newPageNumber::current::${currentPageNumber}")
    // A negative page throws before any state changes.
    if (newPageNumber < 0) {
      throw IllegalArgumentException("page number can't be less than 0")
    }

    if (newPageNumber == 0) {
      val backfilledPeerList = buildBackfilledParticipantList()
      processNewPage(backfilledPeerList, newPageNumber, currentPageNumber)
      return
    }

    // Compulsory ids that have not joined take no slot.
    val compulsoryPeers = selectedPeers.compulsoryPeers.filter { peerId ->
      joinedParticipants.any { participant -> participant.id == peerId }
    }
    // Holds the pinned id when it is compulsory, and each such entry takes one more slot.
    val pinnedIdsInCompulsory = compulsoryPeers.filter { it == pinnedParticipantId }
    val joinedParticipantPeerIds = joinedParticipants.map { it.id }
    val effectiveCount = participantInfo.presetInfo.gridInfo.maxParticipantsPerPage -
      compulsoryPeers.size - pinnedIdsInCompulsory.size
    val startIndex = (newPageNumber - 1) * effectiveCount
    var endIndex = newPageNumber * effectiveCount

    // Only the end is clamped. When startIndex is beyond the joined size the range is empty, and
    // the page shows only the compulsory entries.
    if (endIndex > joinedParticipantPeerIds.size) {
      endIndex = joinedParticipantPeerIds.size
    }

    // Assemble returnPeers: compulsory + pinned-from-compulsory + page slice
    // Does NOT filter self
    val returnPeers = compulsoryPeers + pinnedIdsInCompulsory +
      joinedParticipantPeerIds.slice(startIndex until endIndex)

    processNewPage(returnPeers, newPageNumber, currentPageNumber)
  }

  /**
   * Replaces the active list and records the ids in GridState. On a page change, GridState is
   * cleared and every new peer except self is activated, while old peers that were dropped are
   * deactivated. On the same page, GridState computes the diff.
   */
  private fun processNewPage(returnPeers: List<String>, newPageNumber: Int, previousPageNumber: Int) {
    val newParticipants = getParticipantsArrayFrom(returnPeers)
    val oldActivePeerIds = activeParticipants.toSafeList().map { it.id }.toSet()
    val newActivePeerIds = returnPeers.toSet()

    // Only remove self on pages > 0
    if (newPageNumber > 0) {
      activeParticipants.removeAll { it.id == selfParticipant.id }
    }
    activeParticipants.clear()
    activeParticipants.addAll(newParticipants)

    gridState.updateActiveParticipants(newActivePeerIds)

    val transitions = if (previousPageNumber != newPageNumber) {
      gridState.clear()
      GridTransition(
        toActivate = newActivePeerIds.filter { it != selfParticipant.id }.toSet(),
        toDeactivate = oldActivePeerIds.filter {
          it != selfParticipant.id && !newActivePeerIds.contains(it)
        }.toSet()
      )
    } else {
      gridState.calculateTransitions(newActivePeerIds)
    }

    if (transitions.toActivate.isNotEmpty() || transitions.toDeactivate.isNotEmpty()) {
      scope.launch {
        executeGridTransition(transitions)
      }
    }

    // currentPageNumber changes to the new page only here, after the transition was computed
    // against the previous page.
    updatePageCount(newPageNumber)

    if (oldActivePeerIds != newActivePeerIds) {
      emitEvent {
        it.onActiveParticipantsChanged(activeParticipants.distinctBy { it.id })
      }
    }
  }

  /**
   * Keeps the order of returnPeers and skips ids that have no joined peer.
   */
  private fun getParticipantsArrayFrom(returnPeers: List<String>): List<RtkRemoteParticipant> {
    return returnPeers.mapNotNull { peerId ->
      joinedParticipants.find { it.id == peerId }
    }
  }

  /**
   * Meeting listeners, per-participant listeners and flutterNotifier are told. flutterNotifier
   * gets the current list of peers that have a screen-share track.
   */
  override fun onPeerScreenShareStarted(participant: RtkRemoteParticipant) {
    participant._screenShareEnabled = true
    emitEvent { it.onScreenShareUpdate(participant, true) }
    dispatchParticipantUpdate(participant.id) { it.onScreenShareUpdate(participant, true) }
    flutterNotifier.triggerEvent(RtkEventType.OnScreenShareUpdate(screenShareParticipants))
  }

  /**
   * Unlike the start path, this requires the peer to be joined. The screen-share view is destroyed
   * only after all notifications are sent.
   */
  override fun onPeerScreenSharedEnded(participant: RtkRemoteParticipant) {
    val screenSharingParticipant = joinedParticipants.find { it.id == participant.id }
    if (screenSharingParticipant == null) {
      RtkLogger.warn("ParticipantController::onPeerScreenSharedEnded::screenSharingParticipant with peerId ${participant.id} not found")
      return
    }
    screenSharingParticipant._screenShareEnabled = false
    emitEvent { it.onScreenShareUpdate(participant, false) }
    dispatchParticipantUpdate(screenSharingParticipant.id) {
      it.onScreenShareUpdate(
        screenSharingParticipant,
        false
      )
    }
    flutterNotifier.triggerEvent(RtkEventType.OnScreenShareUpdate(screenShareParticipants))
    videoUtils?.destroyScreenShare(screenSharingParticipant)
  }

  override val currentPageNumber: Int get() = gridPagesInfo.currentPageNumber

  /**
   * Listeners are keyed by participant id, so handleSelfPeerIdChange can move them to a new id.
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
   * Runs in the controller scope's context. Livestreams skip both the waitlist prefetch and the
   * peer snapshot load.
   */
  override suspend fun handleSocketServiceRoomJoined() {
    withContext(scope.coroutineContext) {
      if (meetingType != RtkMeetingType.LIVESTREAM) {
        waitlistController.prefetchWaitlistIfHost()
        loadRoomPeersAsParticipants()
      }
    }
  }

  /**
   * Blocks the calling thread while the update runs in scope's context. It returns null for an
   * unknown peer or an unchanged status. Otherwise it stores the new status, notifies listeners
   * and returns the old status with the peer.
   */
  override fun updatePeerStageStatus(
    peerId: String,
    updatedStageStatus: StageStatus,
  ): IParticipantController.UpdatePeerStageStatusResult? {
    return runBlocking(scope.coroutineContext) {
      val participant = joinedParticipants.find { it.id == peerId } ?: return@runBlocking null
      val oldStageStatus = participant.stageStatus
      if (oldStageStatus == updatedStageStatus) {
        return@runBlocking null
      }

      participant._stageStatus = updatedStageStatus
      dispatchParticipantUpdate(peerId) { listener -> listener.onUpdate(participant) }
      // triggerOnUpdate skips the roomJoined check that emitEvent applies.
      triggerOnUpdate()
      return@runBlocking IParticipantController.UpdatePeerStageStatusResult(oldStageStatus, participant)
    }
  }

  /**
   * Copies listeners to the new id before clearing the old one, so none are lost in the move.
   */
  override fun handleSelfPeerIdChange(oldPeerId: String, newPeerId: String) {
    participantUpdateMulticaster.copyListeners(oldPeerId, newPeerId)
    participantUpdateMulticaster.clearListeners(oldPeerId)
  }

  override fun onSelfPeerIdChanged(oldPeerId: String, newPeerId: String) {
    handleSelfPeerIdChange(oldPeerId, newPeerId)
  }

  fun onAudioUpdate(participant: RtkMeetingParticipant) {
    dispatchParticipantUpdate(participant.id) {
      it.onAudioUpdate(
        participant,
        participant.audioEnabled
      )
    }
  }

  fun onVideoUpdate(participant: RtkMeetingParticipant) {
    dispatchParticipantUpdate(participant.id) {
      it.onVideoUpdate(
        participant,
        participant.videoEnabled
      )
    }
  }

  /**
   * Every meeting listener event is gated on self having joined the room, and earlier events are
   * dropped, not queued. Each delivered event is followed by onUpdate with a new RtkParticipants
   * snapshot.
   */
  override fun emitEvent(event: (RtkParticipantsEventListener) -> Unit) {
    if (!selfParticipant.roomJoined) {
      // Events are emitted only once the room is joined
      return
    }
    super.emitEvent(event)
    super.emitEvent { it.onUpdate(RtkParticipants(this@ParticipantController, hostController, waitlistController)) }
  }

  /**
   * Sends only the onUpdate snapshot, without the roomJoined check.
   */
  fun triggerOnUpdate() {
    super.emitEvent {
      it.onUpdate(RtkParticipants(this@ParticipantController, hostController, waitlistController))
    }
  }

  fun enableCache() {
    RtkLogger.debug("ParticipantController::enableCache::")
    videoUtils?.enableCache()
  }

  fun disableCache() {
    RtkLogger.debug("ParticipantController::enableCache::")
    videoUtils?.disableCache()
  }

  /**
   * Posts to mainScope, so callbacks run later on the main dispatcher and never within the
   * caller's stack.
   */
  fun dispatchParticipantUpdate(
    participantId: String,
    updateCallback: (RtkParticipantUpdateListener) -> Unit,
  ) {
    mainScope.launch {
      participantUpdateMulticaster.multicastEvent(participantId, updateCallback)
    }
  }

  /**
   * Join events for self, waitlisted peers or peers without a stage status are dropped, and the
   * rest apply only after self has joined the socket. The empty id set leaves duplicate handling
   * to onPeerJoined's existing-peer branch.
   */
  private fun handleRoomSocketServiceEvent(event: RoomStateSocketEvent) {
    when (event) {
      is RoomStateSocketEvent.JoinRoom -> {
        val peer = event.peerInfo
        if (shouldSkipRoomPeer(peer, selfParticipant.id, emptySet()) || peer.stageStatus == null) {
          return
        }

        if (selfParticipant.socketJoined) {
          onPeerJoined(peer.toWebSocketMeetingPeerUser())
        }
      }
      is RoomStateSocketEvent.LeaveRoom -> {
        // A LeaveRoom for self is ignored here, and onPeerLeft applies the same check.
        if (selfParticipant.id == event.peerId) {
          return
        }
        onPeerLeft(event.peerId)
      }
    }
  }

  /**
   * Adds the snapshot peers that are not yet known, putting hidden and recorder peers into
   * hiddenParticipants. Unlike onPeerJoined, it fires no join events and schedules no grid
   * refresh, only a page-count update. knownPeerIds grows as the loop runs, so an id repeated in
   * the snapshot is added once.
   */
  private suspend fun loadRoomPeersAsParticipants() {
    val peers = roomSocketHandler.getRoomPeersInfo()
    var hasJoinedParticipants = false
    val knownPeerIds = (joinedParticipants.map { it.id } + hiddenParticipants.map { it.id }).toHashSet()

    // A null snapshot is treated as empty.
    for (peer in peers.orEmpty()) {
      if (shouldSkipRoomPeer(peer, selfParticipant.id, knownPeerIds)) {
        continue
      }

      val meetingPeerUser = peer.toWebSocketMeetingPeerUser()

      val participant =
        WebSocketMeetingPeerUser.toRtkRemoteParticipant(
          meetingPeerUser,
          selfParticipant,
          this,
          hostController
        ) ?: continue

      if (participant.flags.hiddenParticipant || participant.flags.recorder) {
        hiddenParticipants.add(participant)
        knownPeerIds.add(participant.id)
      } else {
        joinedParticipants.add(participant)
        knownPeerIds.add(participant.id)
        hasJoinedParticipants = true
      }
    }

    if (hasJoinedParticipants) {
      updatePageCount()
    }
  }

  /**
   * Waitlisted peers are skipped. Each other peer goes through onPeerJoined on its own, so each
   * can fire its own events and refresh.
   */
  fun handleSocketPeers(peers: List<Peer>) {
    for (peer in peers) {
      if (!peer.waitlisted) {
        onPeerJoined(peer.toWebSocketMeetingPeerUser())
      }
    }
  }

  companion object {
    /**
     * Any status other than the three listed maps to OFF_STAGE.
     */
    private fun StageStatus.toWebSocketStageStatus(): WebSocketStageStatus {
      return when (this) {
        StageStatus.ON_STAGE -> WebSocketStageStatus.ON_STAGE
        StageStatus.REQUESTED_TO_JOIN_STAGE -> WebSocketStageStatus.REQUESTED_TO_JOIN_STAGE
        StageStatus.ACCEPTED_TO_JOIN_STAGE -> WebSocketStageStatus.ACCEPTED_TO_JOIN_STAGE
        else -> WebSocketStageStatus.OFF_STAGE
      }
    }

    /**
     * Stage types other than the three listed map to OFF_STAGE.
     */
    private fun StageType.toWebSocketStageStatus(): WebSocketStageStatus {
      return when (this) {
        StageType.STAGE_TYPE_ON_STAGE -> WebSocketStageStatus.ON_STAGE
        StageType.STAGE_TYPE_APPROVED_STAGE -> WebSocketStageStatus.ACCEPTED_TO_JOIN_STAGE
        StageType.STAGE_TYPE_REQUESTED_STAGE -> WebSocketStageStatus.REQUESTED_TO_JOIN_STAGE
        else -> WebSocketStageStatus.OFF_STAGE
      }
    }

    /**
     * Audio starts muted and video off whatever the peer's state. Missing flags mean not hidden,
     * and only recorder_type RECORDER sets the recorder flag, while LIVESTREAMER is kept only as
     * recorderType.
     */
    private fun Peer.toWebSocketMeetingPeerUser(): WebSocketMeetingPeerUser {
      val stageStatus =
        this.stage_type?.toWebSocketStageStatus() ?: WebSocketStageStatus.OFF_STAGE
      val preset = this.flags?.preset_name
      val metadata = MeetingPeerMetadata(
        presetName = preset
      )
      val recorderType = when {
        this.flags?.recorder_type == "RECORDER" -> WebSocketRecorderType.RECORDER
        this.flags?.recorder_type == "LIVESTREAMER" -> WebSocketRecorderType.LIVESTREAMER
        else -> WebSocketRecorderType.NONE
      }

      return WebSocketMeetingPeerUser(
        id = this.peer_id,
        userId = this.user_id,
        name = this.display_name,
        picture = this.display_picture_url,
        audioMuted = true,
        flags = MeetingPeerFlags(
          hiddenParticipant = this.flags?.hidden_participant ?: false,
          recorder = recorderType == WebSocketRecorderType.RECORDER
        ),
        customParticipantId = this.custom_participant_id,
        hiddenParticipant = this.flags?.hidden_participant ?: false,
        participantMetadata = metadata,
        stageStatus = stageStatus,
        videoEnabled = false,
        recorderType = recorderType
      )
    }
  }
}
