/*
 * A callback interface that receives a WebSocketConnectionState value when the connection state
 * changes.
 */
package com.mireto.realtimekit.socket.socketservice

import com.mireto.realtimekit.internal.sockrates.WebSocketConnectionState

interface SocketServiceConnectionStateListener {
    fun onConnectionStateChanged(newState: WebSocketConnectionState)
}
