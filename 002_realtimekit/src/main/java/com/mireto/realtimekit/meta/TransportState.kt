package com.mireto.realtimekit.meta

/**
 * Represents the connection state of a transport.
 *
 * @property NEW The transport has just been created.
 * @property CONNECTING The transport is in the process of establishing a connection.
 * @property RECONNECTING The transport is disconnected and is now trying to reconnect.
 * @property DISCONNECTED The transport has disconnected and failed to reconnect.
 * @property CONNECTED The transport is successfully connected.
 * @property FAILED An error has occurred and the transport is no longer operational.
 */
enum class TransportState {
    /**
     * Order matters only if ordinal is relied on; new states should be added at the end.
     */
    NEW,
    CONNECTING,
    RECONNECTING,
    /**
     * Unlike SocketState, this state follows a failed reconnect rather than a normal close.
     */
    DISCONNECTED,
    CONNECTED,
    FAILED,
}
