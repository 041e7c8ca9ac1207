/*
 * Holds a serializable join-room payload: the waitlist flag, the present, waitlisted and
 * stage-requesting peers, the start time, the pinned peer and the stage status.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.outbound

import com.mireto.realtimekit.socket.events.payloadmodel.BasePayloadModel
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketStageStatus
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so each key is optional when decoding; an empty object yields a
 * non-waitlisted, off-stage room with no peers.
 */
@Serializable
data class WebSocketJoinRoomModel(
    val waitlisted: Boolean = false,
    val peers: List<WebSocketMeetingPeerUser> = emptyList(),
    val waitlistedPeers: List<WebSocketWaitlistedPeer> = emptyList(),
    val requestToJoinPeersList: List<WebSocketJoinStageRequestedPeer> = emptyList(),
    val startedAt: String? = null,
    val pinnedPeerId: String? = null,
    val stageStatus: WebSocketStageStatus = WebSocketStageStatus.OFF_STAGE,
) : BasePayloadModel()
