/*
 * Receives socket and media connection state changes as an external event listener.
 */
package com.mireto.realtimekit

import com.mireto.realtimekit.events.ExternalEventListener
import com.mireto.realtimekit.meta.MediaConnectionUpdate
import com.mireto.realtimekit.meta.SocketConnectionState

interface RtkConnectionEventListener : ExternalEventListener {
    /**
     * Both callbacks have empty default bodies, so implementers override only the updates they
     * need.
     */
    fun onSocketConnectionUpdate(newState: SocketConnectionState) {
    }

    fun onMediaConnectionUpdate(update: MediaConnectionUpdate) {
    }
}
