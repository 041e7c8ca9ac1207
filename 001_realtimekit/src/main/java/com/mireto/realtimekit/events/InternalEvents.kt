/*
 * Declares internal callbacks for room joining, waitlist decisions, room-node and media connection
 * steps, producer creation, self peer-id changes and joining a livestream as viewer, typed as
 * EventListener so EventEmitter can carry them.
 */
package com.mireto.realtimekit.events

import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketStageStatus

/**
 * Every method has an empty default body, so an implementer overrides only the callbacks it needs.
 */
internal interface InternalEvents : EventListener {
    fun onRoomJoined(
        peers: List<WebSocketMeetingPeerUser>,
        pinnedPeerId: String?,
        stageStatus: WebSocketStageStatus,
    ) {}

    fun onWaitlistEntryAccepted() {}

    fun onWaitlistEntryRejected() {}

    fun connectToRoomNode() {}

    fun disconnectFromRoomNode() {}

    fun connectMedia() {}

    fun disconnectMedia() {}

    fun createProducers() {}

    fun onSelfPeerIdChanged(
        oldPeerId: String,
        newPeerId: String,
    ) {}

    fun onLeaveMediaRoom() {}

    fun onLivestreamJoinedAsViewer(stageStatus: WebSocketStageStatus) {}
}
