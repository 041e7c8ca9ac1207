/*
 * Bridges socket client callbacks to the service: connection-state changes go to the service's
 * connection-state listeners and incoming messages to its event subscribers, each after the
 * listener interface's default handling runs.
 */
package com.mireto.realtimekit.socket.socketservice

import com.mireto.realtimekit.internal.sockrates.Sockrates
import com.mireto.realtimekit.internal.sockrates.SockratesWSListener
import com.mireto.realtimekit.internal.sockrates.WebSocketConnectionState
import com.mireto.realtimekit.proto.SocketMessage

internal class SockratesSocketServiceConnectResultClosure2x1(private val service: SockratesSocketService) : SockratesWSListener {
    override fun onConnectionStateChanged(client: Sockrates, newState: WebSocketConnectionState) {
        super.onConnectionStateChanged(client, newState)
        // An IllegalArgumentException from a state listener is swallowed, so it never propagates
        // back into the client's callback.
        try {
            service.notifyConnectionStateListeners(newState)
        } catch (e: IllegalArgumentException) {
        }
    }

    override fun onMessage(client: Sockrates, message: SocketMessage) {
        super.onMessage(client, message)
        service.notifyEventSubscribers(message)
    }
}
