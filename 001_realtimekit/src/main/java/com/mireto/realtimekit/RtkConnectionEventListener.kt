/*
 * Declares connection callbacks for media and socket state changes; both have empty default
 * bodies, so implementers override only what they need.
 */
package com.mireto.realtimekit

import com.mireto.realtimekit.events.ExternalEventListener
import com.mireto.realtimekit.meta.MediaConnectionUpdate
import com.mireto.realtimekit.meta.SocketConnectionState

interface RtkConnectionEventListener : ExternalEventListener {
  // Connection Events
  fun onMediaConnectionUpdate(update: MediaConnectionUpdate) {}

  fun onSocketConnectionUpdate(newState: SocketConnectionState) {}
}
