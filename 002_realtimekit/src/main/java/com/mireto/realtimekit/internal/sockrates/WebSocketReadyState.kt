package com.mireto.realtimekit.internal.sockrates

/**
 * WebSocket ready states in lifecycle order.
 */
internal enum class WebSocketReadyState {
    /**
     * Websocket is being connected
     */
    CONNECTING,

    /**
     * Websocket is open
     */
    OPEN,

    /**
     * Websocket is being closed
     */
    CLOSING,

    /**
     * Websocket is closed
     */
    CLOSED,
}
