/*
 * Forwards each socket event to StageSocketServiceController.handleStageSocketEvent in a new
 * coroutine launched on the given scope, so onEvent returns without waiting; the eventId is not
 * passed on.
 */
package com.mireto.realtimekit.stage

import com.mireto.realtimekit.socket.socketservice.SocketServiceEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StageSocketServiceControllerSocketEventListenerClosure(
    private val scope: CoroutineScope,
    private val controller: StageSocketServiceController,
) : SocketServiceEventListener {
    override fun onEvent(
        event: Int,
        eventId: String?,
        payload: ByteArray?,
    ) {
        scope.launch {
            controller.handleStageSocketEvent(event, payload)
        }
    }
}
