/*
 * A common contract for event enums that expose a precomputed integer socket event id.
 */
package com.mireto.realtimekit.socket.socketservice

interface SocketEvent {
    val id: Int
}
