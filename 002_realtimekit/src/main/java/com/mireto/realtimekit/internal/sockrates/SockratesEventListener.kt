/*
 * Receives a SocketMessage tagged with an integer event; the client may be null.
 */
package com.mireto.realtimekit.internal.sockrates

import com.mireto.realtimekit.proto.SocketMessage

internal interface SockratesEventListener {
    fun onEvent(client: Sockrates?, event: Int, message: SocketMessage)
}
