package com.mireto.realtimekit.socket.events.payloadmodel.inbound

import kotlinx.serialization.Serializable

/**
 *
 * This enum represents the type of the request to join.
 */
@Serializable
enum class WebSocketRequestToJoinType {
  REQUEST_TO_PRESENT, // Request to become a presenter.
  /**
   * Values match by constant name; a value not listed here fails to decode.
   */
  REQUEST_TO_ASK
}
