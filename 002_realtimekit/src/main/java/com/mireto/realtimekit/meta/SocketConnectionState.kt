/*
 * Snapshot of socket state, reconnected flag and attempt count, with the failure flag computed
 * once.
 */
package com.mireto.realtimekit.meta

class SocketConnectionState(
    val socketState: SocketState,
    val reconnected: Boolean,
    val reconnectionAttempt: Int,
) {
    /**
     * FAILED at attempt 0 is not a reconnection failure; FAILED at attempt 2 is.
     */
    val isReconnectionFailure: Boolean =
        (socketState == SocketState.FAILED && reconnectionAttempt > 0)

    override fun toString(): String =
        "SocketConnectionState(socketState=$socketState, reconnected=$reconnected, " +
            "reconnectionAttempt=$reconnectionAttempt)"
}
