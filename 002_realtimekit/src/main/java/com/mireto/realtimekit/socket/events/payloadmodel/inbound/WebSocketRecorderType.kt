package com.mireto.realtimekit.socket.events.payloadmodel.inbound

import kotlinx.serialization.Serializable

/**
 *
 * This enum represents the type of the recorder.
 */
@Serializable
enum class WebSocketRecorderType {
  /**
   * Constants match incoming values by name, so renaming one breaks decoding.
   */
  NONE,
  RECORDER,
  LIVESTREAMER,
}
