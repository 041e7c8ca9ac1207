/*
 * Serializable payload holding one required id string; decoding fails when id is missing, because
 * the property has no default value.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.inbound

import com.mireto.realtimekit.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

@Serializable data class WebSocketConsumerClosedModel(val id: String): BasePayloadModel() {
    companion object
}
