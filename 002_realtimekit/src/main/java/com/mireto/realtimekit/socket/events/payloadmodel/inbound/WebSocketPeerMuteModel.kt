/*
 * Serializable BasePayloadModel subclass with one read-only peerId, so the field cannot be
 * reassigned once decoded.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.inbound

import com.mireto.realtimekit.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

@Serializable
data class WebSocketPeerMuteModel(
	val peerId: String,
) : BasePayloadModel()
