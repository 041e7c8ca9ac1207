package com.mireto.realtimekit.plugins.socketservice

import kotlinx.serialization.json.JsonElement

/**
 * A plugin event that came in over the socket, decoded by [DefaultPluginsSocketHandler]. The peer
 * ids are the socket message id of the event.
 */
sealed class PluginSocketMessage {
    data class AddPlugin(val pluginId: String, val enabledBy: String) : PluginSocketMessage()

    data class RemovePlugin(val pluginId: String, val disabledBy: String) : PluginSocketMessage()

    data class EnablePluginForPeers(val peerId: String?, val pluginId: String, val enabledBy: String) : PluginSocketMessage()

    data class EnablePluginForRoom(val peerId: String?, val pluginId: String, val enabledBy: String) : PluginSocketMessage()

    data class DisablePluginForPeers(val peerId: String?, val pluginId: String, val disabledBy: String) : PluginSocketMessage()

    data class DisablePluginForRoom(val peerId: String?, val pluginId: String, val disabledBy: String) : PluginSocketMessage()

    data class CustomPluginEventToPeers(val senderPeerId: String?, val pluginId: String, val pluginData: JsonElement) : PluginSocketMessage()

    data class CustomPluginEventToRoom(val senderPeerId: String?, val pluginId: String, val pluginData: JsonElement) : PluginSocketMessage()

    data class StoreInsertKeys(val senderPeerId: String?, val pluginStore: PluginStore) : PluginSocketMessage()

    data class StoreGetKeys(val senderPeerId: String?, val pluginStore: PluginStore) : PluginSocketMessage()

    data class StoreDeleteKeys(val senderPeerId: String?, val pluginStore: PluginStore) : PluginSocketMessage()

    data class StoreDelete(val senderPeerId: String?, val pluginId: String, val storeName: String) : PluginSocketMessage()
}
