/*
 * Recorder kinds a peer payload can report; a peer defaults to NONE.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.inbound

enum class WebSocketRecorderType {
    NONE,
    RECORDER,
    LIVESTREAMER
}
