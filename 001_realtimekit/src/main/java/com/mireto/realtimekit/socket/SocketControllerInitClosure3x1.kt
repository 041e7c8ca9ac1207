package com.mireto.realtimekit.socket

import kotlinx.coroutines.CoroutineScope

/**
 * Runs when the socket service gave up reconnecting: starts a hard reconnect with a new peer id.
 */
internal class SocketControllerInitClosure3x1(
    private val socketController: SocketController,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // A new peer id is used rather than the old one, so this is a fresh join.
        socketController.reconnectSocketsWithNewPeerId()
    }
}
