/*
 * Tracks a parent meeting and its connected child meetings, checks permissions, and forwards
 * create, disable and move requests to abstract send methods that subclasses implement. Subclasses
 * also route socket events into the internal handlers, which replace or patch the cached lists
 * under one lock and then notify listeners with a fresh snapshot. Call init before any events are
 * expected; onJoin then fetches the first dump. A successful move updates the cache at once, while
 * creates and deletes reach the lists only through the later dump, update and delete handlers.
 * Peer-joined and moved-peer events share a single debounced refetch of the dump.
 */
package com.mireto.realtimekit.connectedmeetings

import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.utils.Result
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.concurrent.withLock
import kotlin.time.Duration.Companion.milliseconds
import socket.room.ConnectedMeetingDump
import socket.room.ConnectedMeetingPeer

abstract class ConnectedMeetingsController(
    protected val scope: CoroutineScope,
    private val canAlterConnectedMeetings: Boolean,
    private val canSwitchConnectedMeetings: Boolean = false,
    private val canSwitchToParentMeeting: Boolean = false,
    private val selfUserId: String = "",
    private val switchMeetingHandler: (suspend (meetingId: String, authToken: String) -> MeetingError?)? = null
) : EventEmitter<RtkConnectedMeetingsEventListener>(), IConnectedMeetingsController {

    /**
     * Guards _parentMeeting and _meetings. Both are replaced with new lists and never mutated in
     * place, so a value read under the lock stays a stable snapshot after the lock is released.
     */
    private val stateLock = ReentrantLock()
    private var _parentMeeting: RtkConnectedMeeting? = null
    private var _meetings: List<RtkConnectedMeeting> = emptyList()
    /**
     * Shared by handleMovedPeer and onPeerJoined. Each call cancels the refetch that the other
     * method may have scheduled, so a burst of mixed events produces one dump request.
     */
    @Volatile
    private var movedPeerDebouncedJob: Job? = null

    override val parentMeeting: RtkConnectedMeeting?
        get() = stateLock.withLock { _parentMeeting }

    override val meetings: List<RtkConnectedMeeting>
        get() = stateLock.withLock { _meetings }

    /**
     * Counts only child meetings. A parent meeting with no children reports false.
     */
    override val isActive: Boolean
        get() = stateLock.withLock { _meetings.isNotEmpty() }

    /**
     * Must run before events arrive, because setupEvents is what connects socket events to the
     * handlers below.
     */
    fun init() {
        setupEvents()
    }

    internal fun onJoin() {
        // Trigger the initial dump fetch.
        scope.launch {
            // The fetch runs in its own coroutine, so a failure is logged here rather than thrown
            // back to the caller of onJoin.
            try {
                requestConnectedRoomsDump()
            } catch (e: Exception) {
                RtkLogger.error("ConnectedMeetingsController::onJoin - initial dump fetch failed", e)
            }
        }
    }

    /**
     * Subclasses implement this to setup event listeners that route socket
     * events to the handler methods in this controller.
     */
    protected abstract fun setupEvents()

    /**
     * Subclasses implement this to request the connected rooms dump.
     */
    abstract suspend fun requestConnectedRoomsDump()

    /**
     * Subclasses implement this to request the creation of connected rooms.
     */
    abstract suspend fun sendCreateConnectedRooms(titles: List<String>): List<CreatedRoom>

    /**
     * Subclasses implement this to request disabling connected rooms.
     */
    abstract suspend fun sendDisableConnectedRooms(meetingIds: List<String>)

    /**
     * Subclasses implement this to request moving peers between rooms.
     */
    abstract suspend fun sendMovePeersBetweenRooms(
        sourceMeetingId: String,
        destinationMeetingId: String,
        participants: List<MoveParticipantPayload>
    )

    // region IConnectedMeetingsController implementation

    override suspend fun createMeetings(
        titles: List<String>
    ): Result<List<RtkConnectedMeeting>, ConnectedMeetingsError> {
        if (!canAlterConnectedMeetings) {
            return Result.Failure(ConnectedMeetingsError.PermissionDenied)
        }
        return try {
            val created = sendCreateConnectedRooms(titles)
            // The returned meetings start with no participants. They are not added to _meetings
            // here; the cached list changes only when an update or dump event arrives.
            val meetings = created.map { createdRoom ->
                RtkConnectedMeeting(
                    id = createdRoom.id,
                    title = createdRoom.title,
                    participants = emptyList()
                )
            }
            Result.Success(meetings)
        } catch (e: Exception) {
            RtkLogger.error("ConnectedMeetingsController::createMeetings", e)
            Result.Failure(ConnectedMeetingsError.OperationFailed(e.message ?: "Failed to create meetings"))
        }
    }

    override suspend fun updateMeetings(
        request: List<UpdateMeetingPayload>
    ): Result<Unit, ConnectedMeetingsError> {
        if (!canAlterConnectedMeetings) {
            return Result.Failure(ConnectedMeetingsError.PermissionDenied)
        }
        // no-op on server-side for now
        RtkLogger.info("ConnectedMeetingsController::updateMeetings - server-side not yet implemented, no-op")
        return Result.Success(Unit)
    }

    override suspend fun deleteMeetings(
        meetingIds: List<String>
    ): Result<Unit, ConnectedMeetingsError> {
        if (!canAlterConnectedMeetings) {
            return Result.Failure(ConnectedMeetingsError.PermissionDenied)
        }
        return try {
            // Reads the parent id and the meeting list together under the lock, then releases it
            // before any suspending call.
            val (parentId, snapshotMeetings) = stateLock.withLock { _parentMeeting?.id to _meetings }
            // The scoped block runs only when a parent meeting is known, and it runs before the
            // disable request is sent. If it throws, sendDisableConnectedRooms is skipped and the
            // error becomes OperationFailed.
            if (parentId != null) {
                coroutineScope(
                    ConnectedMeetingsControllerDeleteMeetingsClosure3(meetingIds, snapshotMeetings, this, parentId)
                )
            }
            sendDisableConnectedRooms(meetingIds)
            Result.Success(Unit)
        } catch (e: Exception) {
            RtkLogger.error("ConnectedMeetingsController::deleteMeetings", e)
            Result.Failure(ConnectedMeetingsError.OperationFailed(e.message ?: "Failed to delete meetings"))
        }
    }

    /**
     * Validates the move action and returns an error if it's not allowed.
     * - An empty participant list always fails
     * - If canAlterConnectedMeetings, always allowed
     * - If self-only, check destination: parent meeting -> canSwitchToParentMeeting,
     * any other meeting -> canSwitchConnectedMeetings
     * - Other moves are rejected
     */
    private fun validateMoveAction(
        destinationMeetingId: String,
        participantIds: List<String>
    ): ConnectedMeetingsError? {
        // The empty-list check comes before the permission check, so even a caller with
        // canAlterConnectedMeetings gets OperationFailed for an empty list.
        if (participantIds.isEmpty()) {
            return ConnectedMeetingsError.OperationFailed("Cannot move participants: the participant list is empty.")
        }

        if (canAlterConnectedMeetings) return null

        // Example: if selfUserId is "u1", then ["u1"] counts as self-only, while ["u1","u2"] or
        // ["u2"] returns PermissionDenied without checking the destination.
        val isMovingSelfOnly = participantIds.size == 1 && participantIds[0] == selfUserId
        if (!isMovingSelfOnly) return ConnectedMeetingsError.PermissionDenied

        // The parent id is read under the lock because dump handlers may replace _parentMeeting
        // from another thread.
        return stateLock.withLock {
            val destinationIsParent = destinationMeetingId == _parentMeeting?.id
            if (destinationIsParent) {
                if (canSwitchToParentMeeting) null else ConnectedMeetingsError.PermissionDenied
            } else {
                if (canSwitchConnectedMeetings) null else ConnectedMeetingsError.PermissionDenied
            }
        }
    }

    override suspend fun moveParticipants(
        sourceMeetingId: String,
        destinationMeetingId: String,
        participantIds: List<String>
    ): Result<Unit, ConnectedMeetingsError> {
        validateMoveAction(destinationMeetingId, participantIds)?.let { return Result.Failure(it) }
        return try {
            // Without custom presets, each participant is sent with a null second field.
            sendMovePeersBetweenRooms(
                sourceMeetingId = sourceMeetingId,
                destinationMeetingId = destinationMeetingId,
                participants = participantIds.map { MoveParticipantPayload(it, null) }
            )
            // The cache is updated only after the send returns without throwing. A failed send
            // leaves the local lists unchanged.
            moveSuccessHandler(sourceMeetingId, destinationMeetingId, participantIds)
            Result.Success(Unit)
        } catch (e: Exception) {
            RtkLogger.error("ConnectedMeetingsController::moveParticipants", e)
            Result.Failure(ConnectedMeetingsError.OperationFailed(e.message ?: "Failed to move participants"))
        }
    }

    override suspend fun moveParticipantsWithCustomPreset(
        sourceMeetingId: String,
        destinationMeetingId: String,
        participants: List<MoveParticipantPayload>
    ): Result<Unit, ConnectedMeetingsError> {
        // Permission is checked on the ids alone, so the preset values carried in the payloads do
        // not affect validation.
        val participantIds = participants.map { it.id }
        validateMoveAction(destinationMeetingId, participantIds)?.let { return Result.Failure(it) }
        return try {
            sendMovePeersBetweenRooms(
                sourceMeetingId = sourceMeetingId,
                destinationMeetingId = destinationMeetingId,
                participants = participants
            )
            moveSuccessHandler(sourceMeetingId, destinationMeetingId, participantIds)
            Result.Success(Unit)
        } catch (e: Exception) {
            RtkLogger.error("ConnectedMeetingsController::moveParticipantsWithCustomPreset", e)
            Result.Failure(ConnectedMeetingsError.OperationFailed(e.message ?: "Failed to move participants"))
        }
    }

    // endregion

    // region Socket event handlers

    /**
     * Handler for the connected rooms dump.
     */
    internal fun handleConnectedRoomsDump(
        parentMeetingDump: ConnectedMeetingDump?,
        meetingsDump: List<ConnectedMeetingDump>
    ) {
        RtkLogger.debug("ConnectedMeetingsController::handleConnectedRoomsDump")
        // Replaces both values wholesale. A null parent dump clears the parent, and an empty list
        // clears all child meetings.
        stateLock.withLock {
            _parentMeeting = parentMeetingDump?.toDomain()
            _meetings = meetingsDump.map { it.toDomain() }
        }
        emitStateUpdate()
    }

    /**
     * Handler for a request to transfer the local peer to another meeting.
     * Invokes the switchMeetingHandler to actually move the peer to the new meeting.
     */
    internal fun handleTransferPeer(meetingId: String, authToken: String) {
        RtkLogger.info("ConnectedMeetingsController::handleTransferPeer - received request to switch meetings")

        // Copied into a local value so the launched coroutine uses the handler that was checked
        // for null here.
        val handler = switchMeetingHandler
        if (handler == null) {
            RtkLogger.error(
                "ConnectedMeetingsController::handleTransferPeer - " +
                    "no switchMeetingHandler configured, cannot switch meeting"
            )
            return
        }

        // Listeners get onChangingMeeting synchronously, before the switch starts. When no handler
        // is configured, neither this event nor onMeetingChanged is emitted.
        emitEvent { it.onChangingMeeting(meetingId) }
        RtkLogger.info("ConnectedMeetingsController::handleTransferPeer - honoring request, going to $meetingId")

        scope.launch {
            switchMeeting(meetingId, authToken, handler)
        }
    }

    private suspend fun switchMeeting(
        meetingId: String,
        authToken: String,
        handler: suspend (String, String) -> MeetingError?
    ) {
        val error = handler.invoke(meetingId, authToken)
        RtkLogger.info("ConnectedMeetingsController::switchMeeting - switch to $meetingId completed, error=$error")
        // Listeners get the handler's result as is: null after a successful switch, or the
        // MeetingError it returned.
        emitEvent { it.onMeetingChanged(error) }
    }

    /**
     * Handler for a moved peer notification.
     */
    internal fun handleMovedPeer(meetingId: String, customParticipantId: String) {
        RtkLogger.debug(
            "ConnectedMeetingsController::handleMovedPeer " +
                "meetingId=$meetingId, customParticipantId=$customParticipantId"
        )

        // Example: events at 0, 100 and 200 ms cancel the first two pending jobs, so only one dump
        // is requested, about 300 ms after the last event.
        movedPeerDebouncedJob?.cancel()
        movedPeerDebouncedJob = scope.launch {
            delay(MOVED_PEER_DEBOUNCE_MS.milliseconds)
            try {
                requestConnectedRoomsDump()
            } catch (e: Exception) {
                RtkLogger.error("ConnectedMeetingsController::handleMovedPeer - refetch failed", e)
            }
        }
    }

    /**
     * Handler for updated connected rooms.
     */
    internal fun handleConnectedRoomsUpdated(updatedRooms: List<ConnectedMeetingDump>) {
        RtkLogger.debug("ConnectedMeetingsController::handleConnectedRoomsUpdated")

        stateLock.withLock {
            // associateBy keeps insertion order, so existing meetings keep their positions and new
            // ids are appended at the end. If ids repeat, the last entry wins.
            val existingMap = _meetings.associateBy { it.id }.toMutableMap()

            for (room in updatedRooms) {
                // Rooms without an id are skipped. An update cannot create a meeting keyed by
                // null.
                val id = room.id ?: continue
                val existing = existingMap[id]
                // An update patches only the title. The null title falls back to the cached title,
                // then to an empty string, and cached participants are kept because the update
                // carries none. Example: cached "A" with [p1] and update title null gives "A" with
                // [p1].
                existingMap[id] = RtkConnectedMeeting(
                    id = id,
                    title = room.title ?: existing?.title ?: "",
                    participants = existing?.participants ?: emptyList()
                )
            }

            _meetings = existingMap.values.toList()
        }
        emitStateUpdate()
    }

    /**
     * Handler for deleted connected rooms.
     */
    internal fun handleConnectedRoomsDeleted(deletedRoomIds: List<String>) {
        RtkLogger.debug("ConnectedMeetingsController::handleConnectedRoomsDeleted ids=$deletedRoomIds")

        stateLock.withLock {
            // Ids that are not present in the list are ignored. The parent meeting is never
            // removed here.
            _meetings = _meetings.filter { it.id !in deletedRoomIds }
        }
        emitStateUpdate()
    }

    /**
     * Updates local state after a successful move and emits a state update.
     * Moves specific participants from source to destination meeting.
     */
    private fun moveSuccessHandler(
        sourceMeetingId: String,
        destinationMeetingId: String,
        participantIds: List<String>
    ) {
        stateLock.withLock {
            // Searches the parent meeting too, so participants can be moved into or out of the
            // parent.
            val allRooms = listOfNotNull(_parentMeeting) + _meetings
            val allParticipantsById = allRooms
                .flatMap { it.participants }
                .associateBy { it.id }
            // Ids not found in any cached room are dropped. Example: for ids [a, b] where only a
            // is cached, only a leaves the source and joins the destination. If the same id
            // appears in two rooms, associateBy keeps the last one.
            val movedParticipants = participantIds.mapNotNull { allParticipantsById[it] }
            val movedIds = movedParticipants.map { it.id }.toSet()

            // Rooms are matched by id against source first and then destination. Every other room
            // is returned unchanged.
            fun updateRoom(room: RtkConnectedMeeting): RtkConnectedMeeting = when (room.id) {
                sourceMeetingId -> RtkConnectedMeeting(
                    room.id,
                    room.title,
                    room.participants.filter { it.id !in movedIds }
                )
                // Moved participants are appended after the destination's existing participants.
                destinationMeetingId -> RtkConnectedMeeting(
                    room.id,
                    room.title,
                    room.participants + movedParticipants
                )
                else -> room
            }

            _parentMeeting = _parentMeeting?.let { updateRoom(it) }
            _meetings = _meetings.map { updateRoom(it) }
        }
        emitStateUpdate()
    }

    /**
     * Debounced peer joined handler - delays the dump request by
     * [MOVED_PEER_DEBOUNCE_MS] to coalesce rapid join events.
     * This is distinct from [onJoin] which fetches the dump immediately.
     */
    internal fun onPeerJoined() {
        // Cancels any refetch scheduled by handleMovedPeer too, because both methods share the
        // same job.
        movedPeerDebouncedJob?.cancel()
        movedPeerDebouncedJob = scope.launch {
            delay(MOVED_PEER_DEBOUNCE_MS.milliseconds)
            try {
                requestConnectedRoomsDump()
            } catch (e: Exception) {
                RtkLogger.error("ConnectedMeetingsController::onPeerJoined - refetch failed", e)
            }
        }
    }

    // endregion

    // region Helpers

    private fun emitStateUpdate() {
        // Takes the snapshot under the lock but emits after releasing it, so listener callbacks
        // never run while holding stateLock.
        val (meetings, parentMeeting) = stateLock.withLock { _meetings to _parentMeeting }
        emitEvent { it.onStateUpdate(meetings, parentMeeting) }
    }

    private companion object {
        /**
         * Quiet period in milliseconds that a peer-joined or moved-peer event must wait before the
         * dump is refetched.
         */
        const val MOVED_PEER_DEBOUNCE_MS = 300L
    }

    // endregion
}

/**
 * Null id and title in the dump become empty strings, and each participant is mapped with the peer
 * conversion below.
 */
internal fun ConnectedMeetingDump.toDomain(): RtkConnectedMeeting {
  return RtkConnectedMeeting(
    id = id.orEmpty(),
    title = title.orEmpty(),
    participants = participants.map { it.toDomain() },
  )
}

/**
 * Every nullable peer field is mapped to an empty string, so domain participants never hold null
 * strings.
 */
internal fun ConnectedMeetingPeer.toDomain(): RtkConnectedMeetingParticipant {
  return RtkConnectedMeetingParticipant(
    id = id.orEmpty(),
    customParticipantId = custom_participant_id.orEmpty(),
    presetId = preset_id.orEmpty(),
    displayName = display_name.orEmpty(),
    displayPictureUrl = display_picture_url.orEmpty(),
  )
}
