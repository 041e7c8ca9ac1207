package com.mireto.realtimekit.internal.sockrates

/**
 * The sealed type makes `when` over states exhaustive. Object states are singletons. Disconnected
 * keeps its close code and reason, and the attempt states carry their attempt number.
 */
sealed class WebSocketConnectionState {
    /**
     * Socket is connected
     */
    object Connected : WebSocketConnectionState()

    /**
     * Socket is connecting
     */
    object Connecting : WebSocketConnectionState()

    /**
     * Socket connection failed
     */
    object ConnectFailed : WebSocketConnectionState()

    /**
     * Socket disconnected
     */
    data class Disconnected(val code: Int, val reason: String) : WebSocketConnectionState()

    /**
     * Attempting to reconnect
     */
    data class AttemptingReconnect(val attemptNumber: Int) : WebSocketConnectionState()

    /**
     * Socket is reconnecting
     */
    object Reconnecting : WebSocketConnectionState()

    /**
     * Socket reconnected
     */
    object Reconnected : WebSocketConnectionState()

    /**
     * A reconnect attempt failed
     */
    data class ReconnectAttemptFailed(val attemptNumber: Int) : WebSocketConnectionState()

    /**
     * Reconnection failed
     */
    object ReconnectFailed : WebSocketConnectionState()

    /**
     * Socket errored
     */
    object Error : WebSocketConnectionState()
}
