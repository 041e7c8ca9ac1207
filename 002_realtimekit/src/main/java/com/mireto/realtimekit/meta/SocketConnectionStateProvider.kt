/*
 * Exposes current socket state and pushes changes through one replaceable callback.
 */
package com.mireto.realtimekit.meta

internal interface SocketConnectionStateProvider {
    var onSocketConnectionStateChanged: ((SocketConnectionState) -> Unit)?
    val socketConnectionState: SocketConnectionState
}
