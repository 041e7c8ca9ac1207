/*
 * Serializable outbound record of a peer asking to join the stage; only id is required, and
 * requestToJoinType falls back to REQUEST_TO_PRESENT when not supplied.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.outbound

import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketRequestToJoinType
import kotlinx.serialization.Serializable

@Serializable
data class WebSocketJoinStageRequestedPeer(
    val id: String,
    val userId: String? = null,
    val requestToJoinType: WebSocketRequestToJoinType = WebSocketRequestToJoinType.REQUEST_TO_PRESENT,
    val name: String? = null
)
