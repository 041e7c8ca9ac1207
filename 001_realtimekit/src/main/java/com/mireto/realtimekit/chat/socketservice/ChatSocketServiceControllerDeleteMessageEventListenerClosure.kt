/*
 * Forwards delete-message socket events to the controller, and handles each one in a new coroutine
 * launched on the given scope.
 */
package com.mireto.realtimekit.chat.socketservice

import com.mireto.realtimekit.socket.socketservice.SocketServiceEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ChatSocketServiceControllerDeleteMessageEventListenerClosure internal constructor(
  private val scope: CoroutineScope,
  private val controller: ChatSocketServiceController,
) : SocketServiceEventListener {
  override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
    scope.launch {
      // A null payload is dropped, and only the payload reaches the controller.
      payload?.also { controller.onSocketServiceDeleteMessage(payload) }
    }
  }
}
