/*
 * Listens for events and completes the deferred with the first message whose id equals the request
 * id.
 */
package com.mireto.realtimekit.internal.sockrates

import com.mireto.realtimekit.proto.SocketMessage
import kotlinx.coroutines.CompletableDeferred

internal class SockratesRequestResponseResponseListenerClosure(val requestId: String, val sockrates: Sockrates, val completableDeferred: CompletableDeferred<SocketMessage>) : SockratesEventListener {
  override fun onEvent(client: Sockrates?, event: Int, message: SocketMessage) {
    if (requestId == message.id) {
      // Removes this listener after the match, so it handles one response only.
      sockrates.unsubscribe(event, this)
      completableDeferred.complete(message)
    }
  }
}
