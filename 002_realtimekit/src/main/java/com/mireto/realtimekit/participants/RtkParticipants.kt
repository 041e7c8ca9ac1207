package com.mireto.realtimekit.participants

import com.mireto.realtimekit.RtkMeetingParticipant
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
    private val waitlistController: BaseWaitlistController) {
    /**
     * One dedicated thread runs every launched operation and the pinned lookup, so these run one
     * at a time in submission order and never interleave with each other.
     */
    private val serialScope: CoroutineScope = CoroutineScope(newSingleThreadContext("RealtimeKitRoomParticipants"))
    private val hostPermissions: HostPermissions
        get() = participantController.selfParticipant.presetInfo.permissions.host

    /**
     * @see RtkRemoteParticipant
     */
    fun getPinned(): RtkRemoteParticipant? {
        // Blocks the caller until the lookup has run on the serial scope.
        val pinned = runBlocking {
            // getPinned must not be called from a coroutine already running on serialScope:
            // runBlocking would hold that single thread while waiting for work queued behind it.
            withContext(serialScope.coroutineContext, RtkParticipantsPinnedClosure1x1(this@RtkParticipants))
        }

        return pinned
    }

    /**
     * @see RtkRemoteParticipant
     */
    fun getActive() = participantController.activeParticipants.toSafeList().distinctBy { it.id }

    /**
     * @see RtkRemoteParticipant
     */
    fun getJoined() = participantController.joinedParticipants.toSafeList()

    /**
     * @see RtkRemoteParticipant
     */
    fun getActiveSpeaker(): RtkRemoteParticipant? {
        // Returns null when no joined participant matches the active speaker id, including when
        // that id belongs to self.
        return getJoined().firstOrNull { it.id == participantController.activeSpeakerId }
    }

    /**
     * List of screen share participants
     */
    fun getScreenShares() = participantController.screenShareParticipants

    /**
     * @see RtkRemoteParticipant
     */
    fun getWaitlisted() = waitlistController.waitlistedParticipants

    /**
     * Current page index
     */
    fun getCurrentPageNumber(): Int {
        return participantController.gridPagesInfo.currentPageNumber
    }

    /**
     * Is next page by paging possible
     */
    fun getCanGoNextPage(): Boolean {
        return participantController.gridPagesInfo.isNextPagePossible
    }

    /**
     * Is previous page by paging possible
     */
    fun getCanGoPreviousPage(): Boolean {
        return participantController.gridPagesInfo.isPreviousPagePossible
    }

    /**
     * Maximum number of participants shown per page
     */
    fun getMaxNumberOnScreen(): Int {
        return participantController.selfParticipant.presetInfo.gridInfo.maxParticipantsPerPage
    }

    /**
     * How many screens of participants are possible
     */
    fun getPageCount(): Int {
        return participantController.gridPagesInfo.pageCount
    }

    /**
     * Total number of participants including self
     */
    fun getTotalCount(): Int {
        // Without a self participant, or before the room is joined, the total is 0 rather than
        // counting remote participants.
        val self = participantController.self ?: return 0
        if (self.roomJoined) {
            return getJoined().size + 1 // joined remote participants plus self
        }
        return 0
    }

    /**
     * Each call blocks once through getPinned, and the lists are read at slightly different
     * moments, so the sections are not a single consistent snapshot.
     */
    fun toMap(): Map<String, Any?> {
        val map = HashMap<String, Any?>()
        map.put("waitlisted", waitlistController.waitlistedParticipants.listRtkMeetingParticipantToMap())
        // The raw joined list is used here while active goes through getActive, so only the active
        // section is deduplicated by id.
        map.put("joined", participantController.joinedParticipants.toSafeList().listRtkMeetingParticipantToMap())
        map.put("active", getActive().listRtkMeetingParticipantToMap())
        map.put("screenshares", participantController.screenShareParticipants.listRtkMeetingParticipantToMap())
        map.put("pinned", getPinned()?.toMap())
        map.put("activeSpeaker", getActiveSpeaker()?.toMap())
        map.put("grid", participantController.gridPagesInfo.toMap())
        return map
    }

    private fun List<RtkMeetingParticipant>.listRtkMeetingParticipantToMap(): List<Map<String, Any?>> {
        return map { it -> it.toMap() }
    }

    /**
     * Switches the participant grid to the given page
     */
    fun setPage(pageNumber: Int) {
        // Negative page numbers are dropped without an error; the upper bound is left to
        // participantController.setPage.
        if (pageNumber < 0) {
            // Invalid arguments
            return
        }
        serialScope.launch {
            participantController.setPage(pageNumber)
        }
    }

    /**
     * Disable audio for all participants
     */
    fun disableAllAudio(): HostError? {
        // The permission check runs synchronously on the caller's thread, so a denial is returned
        // immediately; null only means the mute was queued, not that it succeeded.
        if (!hostPermissions.canMuteAudio) {
            return HostError.MuteAudioPermissionDenied()
        }
        // The true flag is passed straight to muteAllAudio, unlike the video path, which takes no
        // argument.
        serialScope.launch {
            hostController.muteAllAudio(true)
        }
        return null
    }

    /**
     * Disable video for all participants
     */
    fun disableAllVideo(): HostError? {
        if (!hostPermissions.canMuteVideo) {
            return HostError.MuteVideoPermissionDenied()
        }
        serialScope.launch {
            hostController.muteAllVideo()
        }
        return null
    }

    /**
     * Disable caching mechanism
     */
    fun disableCache() {
        serialScope.launch {
            participantController.disableCache()
        }
    }

    /**
     * Enable caching mechanism
     */
    fun enableCache() {
        serialScope.launch {
            participantController.enableCache()
        }
    }

    /**
     * Accept a request by id to join the meeting
     */
    fun acceptWaitingRoomRequest(id: String) {
        serialScope.launch {
            // The lookup runs inside the launched block, so it sees the waitlist as it stands when
            // the serial thread reaches it; an id that is not waitlisted by then is silently
            // ignored.
            val waitlistedParticipant = getWaitlisted().find { it.id == id } ?: return@launch
            waitlistController.acceptWaitlistedRequest(participant = waitlistedParticipant)
        }
    }

    /**
     * Accept all requests to join the meeting
     */
    fun acceptAllWaitingRoomRequests() {
        serialScope.launch {
            waitlistController.acceptAllWaitingRequests()
        }
    }

    /**
     * Reject a request by id to join the meeting
     */
    fun rejectWaitingRoomRequest(id: String) {
        serialScope.launch {
            val waitlistedParticipant = getWaitlisted().find { it.id == id } ?: return@launch
            waitlistController.rejectWaitlistedRequest(participant = waitlistedParticipant)
        }
    }

    /**
     * Disconnects all participants
     */
    fun kickAll(): HostError? {
        // As with muting, null means the kick was queued after the permission check, not that any
        // participant was removed.
        if (!hostPermissions.canKickParticipant) {
            return HostError.KickPermissionDenied()
        }
        serialScope.launch {
            hostController.kickAll()
        }
        return null
    }

    /**
     * Broadcasts message to a remote audience
     *
     * @param type message type meta data
     * @param payload message payload meta data
     */
    fun broadcastMessage(type: String, payload: Map<String, Any>) {
        serialScope.launch {
            participantController.broadcastMessage(type, payload)
        }
    }
}
