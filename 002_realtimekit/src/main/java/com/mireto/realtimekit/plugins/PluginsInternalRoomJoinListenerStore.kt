/*
 * Contract for holding one room-join listener, cleared without naming it.
 */
package com.mireto.realtimekit.plugins

interface PluginsInternalRoomJoinListenerStore {
    fun addListener(listener: PluginsInternalRoomJoinListener)

    fun removeListener()
}
