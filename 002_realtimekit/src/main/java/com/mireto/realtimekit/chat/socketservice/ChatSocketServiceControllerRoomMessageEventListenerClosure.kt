/*
 * Forwards socket events carrying room messages into the chat controller. It launches a coroutine
 * in the given scope, so onEvent returns at once. Null payloads are dropped, and the event number
 * and id are ignored.
 */
package com.mireto.realtimekit.chat.socketservice

import com.mireto.realtimekit.socket.socketservice.SocketServiceEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChatSocketServiceControllerRoomMessageEventListenerClosure(private val scope: CoroutineScope, private val controller: ChatSocketServiceController) :
    SocketServiceEventListener {
    override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
        scope.launch { payload?.let { controller.onSocketServiceMessageToRoom(it) } }
    }
}
