/*
 * A callback that receives an event id, an optional message id and optional payload bytes.
 */
package com.mireto.realtimekit.socket.socketservice

interface SocketServiceEventListener {
    fun onEvent(
        event: Int,
        eventId: String?,
        payload: ByteArray?,
    )
}
