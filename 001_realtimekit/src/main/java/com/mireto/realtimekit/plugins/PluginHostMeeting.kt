/*
 * Suspending operations a plugin calls on its host to change activation or forward messages.
 */
package com.mireto.realtimekit.plugins

/**
 * Per-plugin host API.
 */
interface PluginHostMeeting {
    suspend fun activatePlugin(pluginId: String, staggered: Boolean)
    suspend fun deactivatePlugin(pluginId: String)
    suspend fun onPluginMessage(pluginId: String, pluginMessage: PluginMessage)
}
