/*
 * Kotlinx-serializable inbound payload carrying selected peer ids, extending BasePayloadModel.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.inbound

import com.mireto.realtimekit.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

@Serializable
internal data class WebSocketSelectedPeersModel(
    val peerIds: List<String>,
    val compulsoryPeers: List<String>? = null
) : BasePayloadModel()
