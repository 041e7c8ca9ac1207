/*
 * Declares the participant-controller contract: video and screen-share views, grid paging and
 * active-peer selection, broadcast messaging, per-participant listener registration, and hooks for
 * media, room-join, stage and self-id events. ParticipantController implements it. Callers read
 * grid state through gridPagesInfo, currentPageNumber and currentActiveGridParticipants, and
 * change it through setPage, refreshGridParticipants and the update methods.
 */
package com.mireto.realtimekit.participants

import com.mireto.realtimekit.RtkMeetingParticipant
import com.mireto.realtimekit.platform.VideoView
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import com.mireto.realtimekit.stage.StageStatus
import com.shepeliev.webrtckmp.VideoTrack

interface IParticipantController {

    fun getVideoView(rtkMeetingParticipant: RtkMeetingParticipant): VideoView?

    fun getScreenShareView(rtkMeetingParticipant: RtkMeetingParticipant): VideoView?

    suspend fun refreshGridParticipants(force: Boolean = false)

    /**
     * In ParticipantController this call is debounced, so only the last call within 100 ms is
     * applied, and force clears the grid tracking state before the new set is recorded.
     */
    suspend fun updateActiveParticipants(peerIds: List<String>, force: Boolean = false)

    /**
     * Records each peer's priority. When refresh is set, ParticipantController also schedules a
     * page-0 grid refresh.
     */
    fun updateActiveParticipantsWithPriorities(
        peersWithPriority: List<PeerWithPriority>,
        refresh: Boolean = false
    )

    suspend fun setPage(newPageNumber: Int)

    val gridPagesInfo: GridInfo

    /**
     * ParticipantController returns a fresh copy on each read, so changes to the returned set do
     * not reach the grid state.
     */
    val currentActiveGridParticipants: MutableSet<String>
    suspend fun broadcastMessage(type: String, data: Map<String, Any?>)
    suspend fun broadcastMessageToMeetings(
        type: String,
        meetingIds: List<String>,
        data: Map<String, Any?>
    )

    fun addParticipantUpdateListener(
        rtkMeetingParticipant: RtkMeetingParticipant,
        rtkParticipantUpdateListener: RtkParticipantUpdateListener
    )

    fun removeParticipantUpdateListener(
        rtkMeetingParticipant: RtkMeetingParticipant,
        rtkParticipantUpdateListener: RtkParticipantUpdateListener
    )

    fun removeParticipantUpdateListeners(
        rtkMeetingParticipant: RtkMeetingParticipant
    )

    fun onParticipantVideoMuted(participant: RtkRemoteParticipant)

    fun onParticipantVideoUnmuted(participant: RtkRemoteParticipant, videoTrack: VideoTrack)

    fun onPeerScreenShareStarted(participant: RtkRemoteParticipant)

    fun onPeerScreenSharedEnded(participant: RtkRemoteParticipant)

    fun handleRoomJoined(peers: List<WebSocketMeetingPeerUser>)

    fun onSelectedPeersDiff(entries: List<PeerWithPriority>)

    suspend fun handleSocketServiceRoomJoined()

    /**
     * Updates the stage status of a participant.
     * Returns an UpdatePeerStageStatusResult object that contains the oldStageStatus and updatedPeer
     * if the peer was found and updated, otherwise null.
     */
    fun updatePeerStageStatus(
        peerId: String,
        updatedStageStatus: StageStatus
    ): UpdatePeerStageStatusResult?

    data class UpdatePeerStageStatusResult(
        val oldStageStatus: StageStatus,
        val updatedPeer: RtkRemoteParticipant
    )

    /**
     * Updates the controller's self participant ID from [oldPeerId] to [newPeerId].
     */
    fun handleSelfPeerIdChange(oldPeerId: String, newPeerId: String)

    /**
     * Zero-based; ParticipantController reads it from gridPagesInfo.
     */
    val currentPageNumber: Int
}
