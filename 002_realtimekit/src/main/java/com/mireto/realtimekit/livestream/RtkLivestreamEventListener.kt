/*
 * Livestream event callbacks with empty default bodies, so implementers override only the events
 * they need.
 */
package com.mireto.realtimekit.livestream

interface RtkLivestreamEventListener {
    fun onLivestreamStateChanged(oldState: LivestreamState, newState: LivestreamState) {}
    fun onLivestreamError(message: String) {}
    fun onViewerCountUpdated(count:Int) {}
    fun onLivestreamUpdate(data: RtkLivestreamData) {}
}
