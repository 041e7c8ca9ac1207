/*
 * Serializable payload that carries one RoomState as a BasePayloadModel, using a default
 * RoomState() when none is given.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.outbound

import com.mireto.realtimekit.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

@Serializable
data class WebSocketRoomStateModel(
    val roomState: RoomState = RoomState()
) : BasePayloadModel()
