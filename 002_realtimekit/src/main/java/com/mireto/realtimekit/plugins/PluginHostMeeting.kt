/*
 * Lists what a meeting host gives plugins: activating or deactivating one by id, and receiving its
 * messages.
 */
package com.mireto.realtimekit.plugins

import com.mireto.realtimekit.utils.Result

internal interface PluginHostMeeting {
    suspend fun activatePlugin(pluginId: String, staggered: Boolean): Result<Unit, Exception>
    suspend fun deactivatePlugin(pluginId: String): Result<Unit, Exception>
    suspend fun onPluginMessage(pluginId: String, pluginMessage: PluginMessage)
}
