/*
 * Bridges socket service events into a plugin message stream by forwarding each event, along with
 * its producer scope, to the handler.
 */
package com.mireto.realtimekit.plugins.socketservice

import com.mireto.realtimekit.socket.socketservice.SocketServiceEventListener
import kotlinx.coroutines.channels.ProducerScope

class DefaultPluginsSocketHandlerListenToPluginSocketMessagesSocketServiceEventListenerClosure1x1 internal constructor(
    private val handler: DefaultPluginsSocketHandler,
    private val callbackFlow: ProducerScope<PluginSocketMessage>
) : SocketServiceEventListener {
    override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
        // A null eventId is passed on as an empty string, but payload may still be null.
        handler.handleSocketServiceEvent(event, eventId.orEmpty(), payload, callbackFlow)
    }
}
