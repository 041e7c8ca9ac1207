/*
 * Join request kinds a peer payload may carry; the peer field is nullable.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.inbound

enum class WebSocketRequestToJoinType {
    REQUEST_TO_PRESENT,
    REQUEST_TO_ASK
}
