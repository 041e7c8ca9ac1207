/*
 * Relays the internal room-joined event to at most one plugins listener, which the store methods
 * set or clear.
 */
package com.mireto.realtimekit.plugins

import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketStageStatus

internal class PluginsInternalRoomJoinEventAdapter :
    PluginsInternalRoomJoinListenerStore, InternalEvents {
    private var listener: PluginsInternalRoomJoinListener? = null

    override fun addListener(listener: PluginsInternalRoomJoinListener) {
        // A second add replaces the earlier listener instead of adding another.
        this.listener = listener
    }

    override fun removeListener() {
        this.listener = null
    }

    override fun onRoomJoined(peers: List<WebSocketMeetingPeerUser>, pinnedPeerId: String?, stageStatus: WebSocketStageStatus) {
        // Runs the inherited InternalEvents handling first; with no listener set, nothing more
        // happens.
        super.onRoomJoined(peers, pinnedPeerId, stageStatus)
        listener?.onRoomJoined()
    }
}
