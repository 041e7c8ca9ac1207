/*
 * Callbacks for plugin activation, messages and file requests. Each has an empty default, so
 * implementers override only the ones they need.
 */
package com.mireto.realtimekit.plugins

import com.mireto.realtimekit.events.ExternalEventListener

interface RtkPluginsEventListener : ExternalEventListener {
    fun onPluginActivated(plugin: RtkPlugin) {}
    fun onPluginDeactivated(plugin: RtkPlugin) {}

    fun onPluginMessage(plugin: RtkPlugin, eventName: String, data: Any?) {}

    fun onPluginFileRequest(plugin: RtkPlugin) {}
}
