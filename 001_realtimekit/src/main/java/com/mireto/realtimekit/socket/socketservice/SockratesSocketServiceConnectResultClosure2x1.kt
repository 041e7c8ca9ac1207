/*
 * Forwards Sockrates websocket callbacks to its owning service. A ReconnectFailed state runs the
 * service's onReconnectFailed callback, any other state goes to the connection-state listeners,
 * and each incoming message goes to the event subscribers.
 */
package com.mireto.realtimekit.socket.socketservice

import com.mireto.realtimekit.internal.sockrates.Sockrates
import com.mireto.realtimekit.internal.sockrates.SockratesWSListener
import com.mireto.realtimekit.internal.sockrates.WebSocketConnectionState
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.proto.SocketMessage

internal class SockratesSocketServiceConnectResultClosure2x1(
    val service: SockratesSocketService,
) : SockratesWSListener {
    override fun onConnectionStateChanged(client: Sockrates, newState: WebSocketConnectionState) {
        super.onConnectionStateChanged(client, newState)
        // An IllegalArgumentException raised while notifying is logged and dropped, so it does not
        // escape into the Sockrates callback. Other exceptions still propagate.
        try {
            if (newState is WebSocketConnectionState.ReconnectFailed) {
                service.onReconnectFailed?.invoke()
            } else {
                service.notifyConnectionStateListeners(newState)
            }
        } catch (e: IllegalArgumentException) {
            RtkLogger.warn("SockratesSocketService::onConnectionStateChanged::swallowed exception", e)
        }
    }

    override fun onMessage(client: Sockrates, message: SocketMessage) {
        super.onMessage(client, message)
        service.notifyEventSubscribers(message)
    }
}
