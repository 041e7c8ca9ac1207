package com.mireto.realtimekit.plugins

/**
 * Gets a bare notification when the room is joined, with none of the join payload.
 */
interface PluginsInternalRoomJoinListener {
    /**
     * Callback to listen when room has been joined.
     */
    fun onRoomJoined()
}
