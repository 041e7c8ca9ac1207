/*
 * Serializable inbound payload that carries only the id of a resumed consumer.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.inbound

import com.mireto.realtimekit.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

@Serializable
internal data class WebSocketConsumerResumedModel(
    val id: String
) : BasePayloadModel()
