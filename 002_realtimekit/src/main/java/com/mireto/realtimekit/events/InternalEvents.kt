/*
 * Internal callbacks for room join, waitlist outcome, room-node links and media setup. Each has an
 * empty default, so implementers override only what they need.
 */
package com.mireto.realtimekit.events

import com.mireto.realtimekit.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel

interface InternalEvents : EventListener {
    fun onRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel) {}

    fun onWaitlistEntryAccepted() {}

    fun onWaitlistEntryRejected() {}

    fun connectToRoomNode() {}

    fun disconnectFromRoomNode() {}

    // media stuff

    fun connectMedia() {}

    fun disconnectMedia() {}

    fun createProducers() {}
}
