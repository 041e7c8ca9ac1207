/*
 * Suspend callback that tells the controller's listeners a plugin requested a file, but only while
 * that plugin is still active.
 */
package com.mireto.realtimekit.plugins

import kotlinx.coroutines.CoroutineScope

internal class PluginsControllerOnFileRequestClosure2(
    private val controller: PluginsController,
    private val plugin: RtkPlugin,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Drops the event if the plugin left the active map before this ran.
        if (controller._activePlugins.containsKey(plugin.id)) {
            controller.emitEvent { it.onPluginFileRequest(plugin) }
        }
    }
}
