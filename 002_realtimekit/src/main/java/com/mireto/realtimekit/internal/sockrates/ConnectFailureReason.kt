package com.mireto.realtimekit.internal.sockrates

/**
 * Represents the reasons for a connection failure.
 *
 * @property url The URL of the failed connection.
 */
sealed class ConnectFailureReason(val url: String) : FailureReason() {
    /**
     * Indicates that a socket is closing.
     *
     * @property url The URL of the closing socket.
     */
    class SocketClosing(url: String) : ConnectFailureReason(url)
    /**
     * Indicates that a WebSocket URL is invalid.
     *
     * @property url The URL of the invalid WebSocket.
     */
    class InvalidWebSocketUrl(url: String) : ConnectFailureReason(url)
    /**
     * Indicates that a socket is already connected.
     *
     * @property url The URL of the connected socket.
     */
    class SocketAlreadyConnected(url: String) : ConnectFailureReason(url)
    /**
     * Indicates that a socket is already connecting.
     *
     * @property url The URL of the connecting socket.
     */
    class SocketAlreadyConnecting(url: String) : ConnectFailureReason(url)
    /**
     * Indicates that a connection error occurred.
     *
     * @property url The URL of the failed connection.
     * @property cause The exception that caused the connection error.
     */
    class ConnectionError(url: String, val cause: Exception) : ConnectFailureReason(url)
}
