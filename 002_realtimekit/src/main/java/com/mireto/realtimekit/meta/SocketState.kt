package com.mireto.realtimekit.meta

enum class SocketState {
    CONNECTED, // Socket is connected and healthy
    DISCONNECTED, // Socket is normally disconnected
    RECONNECTING, // Socket is attempting to reconnect
    /**
     * Only this state, with a positive attempt count, marks a reconnection failure.
     */
    FAILED, // Socket reconnection has failed
}
