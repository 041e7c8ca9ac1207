/*
 * Captures one socket state at construction and hands it to the controller when launched, so each
 * change is handled with its own state even if later changes follow.
 */
package com.mireto.realtimekit.socket

import com.mireto.realtimekit.internal.sockrates.WebSocketConnectionState
import kotlinx.coroutines.CoroutineScope

/**
 * Runs the media handling of one socket connection state change.
 */
internal class SocketControllerInitOnConnectionStateChangedClosure2x1(
    private val socketController: SocketController,
    private val newState: WebSocketConnectionState,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        socketController.onNewSocketConnectionMediaEvent(newState)
    }
}
