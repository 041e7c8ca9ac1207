/*
 * Callback interface for client events: open, close, two message forms, state changes and errors.
 * Every method defaults to a no-op, so implementers override only what they need.
 */
package com.mireto.realtimekit.internal.sockrates

import com.mireto.realtimekit.proto.SocketMessage

internal interface SockratesWSListener {
    fun onOpen(client: Sockrates) = Unit
    fun onClose(client: Sockrates, code: Int, reason: String) = Unit
    fun onMessage(client: Sockrates, message: WebSocketMessage) = Unit
    fun onMessage(client: Sockrates, message: SocketMessage) = Unit
    fun onConnectionStateChanged(client: Sockrates, newState: WebSocketConnectionState) = Unit
    fun onError(client: Sockrates, exception: Exception) = Unit
}
