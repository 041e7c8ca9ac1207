package com.mireto.realtimekit.socket.events.payloadmodel.outbound

import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import kotlinx.serialization.Serializable

/**
 * The room as the server reports it; an absent peers list decodes as empty.
 */
@Serializable
data class RoomState(
    val peers: List<WebSocketMeetingPeerUser> = emptyList(),
)
