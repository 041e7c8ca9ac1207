package com.mireto.realtimekit.internal.sockrates

import com.mireto.realtimekit.proto.SocketMessage

/**
 * Every callback has an empty default body, so implementers override only the events they need.
 */
@Suppress("EmptyFunctionBlock")
internal interface SockratesWSListener {
    /**
     * Notifies that the WebSocket connection has been established.
     */
    fun onOpen(client: Sockrates) {}

    /**
     * Notifies that the WebSocket connection is closing.
     */
    fun onClose(client: Sockrates, code: Int, reason: String) {}

    /**
     * Notifies that a new WebSocket message of any type has been received on the connection.
     */
    fun onMessage(client: Sockrates, message: WebSocketMessage) {}

    /**
     * Notifies that a new WebSocket message has been received on the connection.
     */
    fun onMessage(client: Sockrates, message: SocketMessage) {}

    /**
     * Notifies that the state of the WebSocket has changed.
     */
    fun onConnectionStateChanged(client: Sockrates, newState: WebSocketConnectionState) {}

    /**
     * Notifies that an error occurred.
     */
    fun onError(client: Sockrates, exception: Exception) {}
}
