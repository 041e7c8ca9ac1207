/*
 * Exposes the current media connection state and an optional per-transport change callback.
 */
package com.mireto.realtimekit.meta

interface MediaConnectionStateProvider {
    val mediaConnectionState: MediaConnectionState
    var onTransportConnectionStateChanged: ((TransportType, MediaConnectionState.TransportConnectionState) -> Unit)?
}
