/*
 * Plugin event callbacks, each with an empty default body, so implementers override only the
 * events they need.
 */
package com.mireto.realtimekit.plugins

import com.mireto.realtimekit.events.ExternalEventListener

interface RtkPluginsEventListener : ExternalEventListener {
    fun onPluginActivated(plugin: RtkPlugin) = Unit

    fun onPluginDeactivated(plugin: RtkPlugin) = Unit

    fun onPluginMessage(plugin: RtkPlugin, eventName: String, data: Any?) = Unit

    fun onPluginFileRequest(plugin: RtkPlugin) = Unit
}
