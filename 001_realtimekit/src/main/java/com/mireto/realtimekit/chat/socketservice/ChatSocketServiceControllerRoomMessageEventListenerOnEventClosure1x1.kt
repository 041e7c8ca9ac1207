/*
 * A suspending function object that passes a stored room-message payload to the controller when
 * invoked with a coroutine scope.
 */
package com.mireto.realtimekit.chat.socketservice

import kotlinx.coroutines.CoroutineScope

internal class ChatSocketServiceControllerRoomMessageEventListenerOnEventClosure1x1(
  private val payload: ByteArray?,
  private val controller: ChatSocketServiceController,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // A null payload makes this a no-op.
    payload?.also { controller.onSocketServiceMessageToRoom(payload) }
  }
}
