package com.mireto.realtimekit.participants

import com.mireto.realtimekit.RtkMeetingParticipant
import com.mireto.realtimekit.platform.VideoView
import com.mireto.realtimekit.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import com.mireto.realtimekit.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import com.mireto.realtimekit.stage.StageStatus
import com.shepeliev.webrtckmp.VideoTrack

/**
 * Contract for the participant grid: paging, subscriptions, per-participant listeners and room
 * lifecycle events.
 */
internal interface IParticipantController {
    /**
     * Gets the current page number of the participant grid.
     *
     * @return The current page number
     */
    val currentPageNumber: Int

    /**
     * Result of updating a peer's stage status, containing the old status and updated peer.
     */
    data class UpdatePeerStageStatusResult(
        val oldStageStatus: StageStatus,
        val updatedPeer: RtkRemoteParticipant
    )

    /**
     * Page information of the participant grid.
     */
    val gridPagesInfo: GridInfo

    /**
     * Gets the currently active participant IDs in the grid.
     *
     * @return Set of participant IDs that are currently active in the grid
     */
    fun getCurrentActiveGridParticipants(): Set<String>

    /**
     * Handles the initial room state when joined.
     *
     * @param roomState The room state
     */
    fun handleRoomState(roomState: WebSocketRoomStateModel)

    /**
     * Updates the grid with new participants based on priority.
     * @param peersWithPriority List of peers with priority
     * @param refresh Whether to refresh the grid
     */
    fun updateActiveParticipantsWithPriorities(
        peersWithPriority: List<PeerWithPriority>,
        refresh: Boolean = false
    )

    /**
     * Refreshes the grid participants.
     *
     * @param force Whether to force update the grid regardless of changes
     */
    suspend fun refreshGridParticipants(force: Boolean = false)

    /**
     * Navigates to a specific page in the grid.
     *
     * @param newPageNumber The page number to navigate to
     */
    suspend fun setPage(newPageNumber: Int)

    /**
     * Updates the active participants list for the current page.
     *
     * @param peerIds List of participant IDs to display on the current page
     * @param force Whether to force the update
     */
    suspend fun updateActiveParticipants(
        peerIds: List<String>,
        force: Boolean = false
    )

    /**
     * Broadcasts a message to all participants in the meeting.
     *
     * @param type The type/category of the message
     * @param data The message payload data
     */
    suspend fun broadcastMessage(
        type: String,
        data: Map<String, Any?>
    )

    /**
     * Listeners are keyed by participant, so one listener can be attached to several participants
     * independently.
     */
    fun addParticipantUpdateListener(
        participant: RtkMeetingParticipant,
        listener: RtkParticipantUpdateListener
    )

    /**
     * Removes only this listener for this participant; other listeners on the same participant
     * stay attached.
     */
    fun removeParticipantUpdateListener(
        participant: RtkMeetingParticipant,
        listener: RtkParticipantUpdateListener
    )

    /**
     * Drops every listener registered for the participant, for example when it leaves the meeting.
     */
    fun removeParticipantUpdateListeners(participant: RtkMeetingParticipant)

    /**
     * Returns null when no video view is available for the participant.
     */
    fun getVideoView(participant: RtkMeetingParticipant): VideoView?

    fun getScreenShareView(participant: RtkMeetingParticipant): VideoView?

    /**
     * Handles the WebSocket room joined event.
     */
    suspend fun handleSocketServiceRoomJoined()

    /**
     * Handles the room joined event.
     */
    fun handleRoomJoined(webSocketMessageJoinRoom: WebSocketJoinRoomModel)

    /**
     * Handles remote participant video mute event.
     */
    fun onParticipantVideoMuted(participant: RtkRemoteParticipant)

    /**
     * Handles remote participant video unmute event.
     */
    fun onParticipantVideoUnmuted(participant: RtkRemoteParticipant, videoTrack: VideoTrack)

    /**
     * Handles peer screen share started event.
     *
     * @param participant The remote participant who started screen sharing
     */
    fun onPeerScreenShareStarted(participant: RtkRemoteParticipant)

    /**
     * Handles peer screen share ended event.
     *
     * @param participant The remote participant who ended screen sharing
     */
    fun onPeerScreenSharedEnded(participant: RtkRemoteParticipant)

    /**
     * Updates the stage status for a specific peer.
     *
     * @param peerId The ID of the peer to update
     * @param updatedStageStatus The new stage status to set
     * @return Result containing old status and updated peer, or null
     */
    fun updatePeerStageStatus(peerId: String, updatedStageStatus: StageStatus): UpdatePeerStageStatusResult?

    fun onSelectedPeersDiff(entries: List<PeerWithPriority>)

    /**
     * Handles a change of the self peer ID.
     *
     * @param oldPeerId The previous self peer ID
     * @param newPeerId The new self peer ID
     */
    fun handleSelfPeerIdChange(oldPeerId: String, newPeerId: String)
}
