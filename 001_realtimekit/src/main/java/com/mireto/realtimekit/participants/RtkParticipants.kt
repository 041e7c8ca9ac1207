/*
 * Exposes the room's participant lists, grid paging state and host and waiting-room actions as a
 * facade over three controllers. Most reads go straight to the controllers. The pinned lookup
 * instead runs on a single-threaded scope. Actions that change state are launched on that same
 * scope, so they run one at a time in call order, and each call returns before its work finishes.
 * Host actions first check the self participant's preset permissions and return an error without
 * launching anything when permission is missing.
 */
package com.mireto.realtimekit.participants

import com.mireto.realtimekit.host.HostError
import com.mireto.realtimekit.host.IHostController
import com.mireto.realtimekit.network.info.HostPermissions
import com.mireto.realtimekit.waitingroom.BaseWaitlistController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class RtkParticipants internal constructor(
    internal val participantController: ParticipantController,
    private val hostController: IHostController,
    private val waitlistController: BaseWaitlistController,
) {
    /**
     * This one dedicated thread orders every launched action and the pinned lookup; results and
     * errors of launched work are not returned to callers.
     */
    private val serialScope = CoroutineScope(newSingleThreadContext("RealtimeKitRoomParticipants"))

    /**
     * Read fresh on each access, so permission checks follow the self participant's current
     * preset.
     */
    private val hostPermissions: HostPermissions
        get() {
            return participantController.selfParticipant.presetInfo.permissions.host
        }

    val pinned: RtkRemoteParticipant?
        get() = runBlocking {
            withContext(serialScope.coroutineContext, RtkParticipantsPinnedClosure1x1(this@RtkParticipants))
        }

    val active: List<RtkRemoteParticipant>
        get() = participantController.activeParticipants.toSafeList().distinctBy { it.id }

    val joined: List<RtkRemoteParticipant>
        get() = participantController.joinedParticipants.toSafeList()

    val lastActiveSpeaker: RtkRemoteParticipant?
        get() = joined.firstOrNull { participant -> participant.id == participantController.activeSpeakerId }

    @Deprecated("Use lastActiveSpeaker instead", ReplaceWith("lastActiveSpeaker"))
    val activeSpeaker: RtkRemoteParticipant?
        get() = lastActiveSpeaker

    val screenShares: List<RtkRemoteParticipant>
        get() = participantController.screenShareParticipants

    val waitlisted: List<RtkRemoteParticipant>
        get() = waitlistController.waitlistedParticipants

    val currentPageNumber: Int
        get() = participantController.gridPagesInfo.currentPageNumber

    val canGoNextPage: Boolean
        get() = participantController.gridPagesInfo.isNextPagePossible

    val canGoPreviousPage: Boolean
        get() = participantController.gridPagesInfo.isPreviousPagePossible

    val maxNumberOnScreen: Int
        get() = participantController.selfParticipant.presetInfo.gridInfo.maxParticipantsPerPage

    val pageCount: Int
        get() = participantController.gridPagesInfo.pageCount

    val totalCount: Int
        get() {
            // Counts self plus joined remote participants: with 4 joined and self in the room this
            // is 5; it is 0 when self is null or not yet joined.
            val selfParticipant = participantController.self ?: return 0
            return if (selfParticipant.roomJoined) {
                joined.size + 1
            } else {
                0
            }
        }

    fun setPage(pageNumber: Int) {
        // Negative pages are dropped silently; no upper-bound check is made here.
        if (pageNumber < 0) {
            return
        }
        serialScope.launch {
            participantController.setPage(pageNumber)
        }
    }

    fun disableAllAudio(): HostError? {
        // A null return means the mute was queued, not that it has completed.
        if (!hostPermissions.canMuteAudio) {
            return HostError.MuteAudioPermissionDenied()
        }
        serialScope.launch {
            hostController.muteAllAudio(true)
        }
        return null
    }

    fun disableAllVideo(): HostError? {
        if (!hostPermissions.canMuteVideo) {
            return HostError.MuteVideoPermissionDenied()
        }
        serialScope.launch {
            hostController.muteAllVideo()
        }
        return null
    }

    fun disableCache() {
        serialScope.launch {
            participantController.disableCache()
        }
    }

    fun enableCache() {
        serialScope.launch {
            participantController.enableCache()
        }
    }

    fun acceptWaitingRoomRequest(id: String) {
        serialScope.launch {
            // The lookup happens on the serial thread when the task runs, so an id that is no
            // longer waitlisted by then is ignored.
            val participant = waitlisted.firstOrNull { it.id == id } ?: return@launch
            waitlistController.acceptWaitlistedRequest(participant)
        }
    }

    fun acceptAllWaitingRoomRequests() {
        serialScope.launch {
            waitlistController.acceptAllWaitingRequests()
        }
    }

    fun rejectAllWaitingRoomRequests() {
        serialScope.launch {
            waitlistController.rejectAllWaitingRequests()
        }
    }

    fun rejectWaitingRoomRequest(id: String) {
        serialScope.launch {
            val participant = waitlisted.firstOrNull { it.id == id } ?: return@launch
            waitlistController.rejectWaitlistedRequest(participant)
        }
    }

    /**
     * Kicking needs the host kick permission; on success the call only queues the kick and returns
     * null.
     */
    fun kickAll(): HostError? {
        if (!hostPermissions.canKickParticipant) {
            return HostError.KickPermissionDenied()
        }
        serialScope.launch {
            hostController.kickAll()
        }
        return null
    }

    fun broadcastMessage(
        type: String,
        payload: Map<String, Any?>,
    ) {
        serialScope.launch {
            participantController.broadcastMessage(type, payload)
        }
    }

    /**
     * Passes the meeting id list through to the controller's multi-meeting broadcast rather than
     * the plain broadcast above.
     */
    fun broadcastMessage(
        type: String,
        meetingIds: List<String>,
        payload: Map<String, Any?>,
    ) {
        serialScope.launch {
            participantController.broadcastMessageToMeetings(type, meetingIds, payload)
        }
    }
}
