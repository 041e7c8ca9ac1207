/*
 * Serializable BasePayloadModel subclass with one mutable id; it has no default, so decoding fails
 * when the input lacks it.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.inbound

import com.mireto.realtimekit.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

@Serializable
data class WebSocketPeerLeftModel(

	var id: String,

	) : BasePayloadModel()
