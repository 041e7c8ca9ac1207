/*
 * Sealed hierarchy of plugin socket messages. Each subclass is a data class whose constructor pins
 * its event id, so a receiver can branch with an exhaustive when over the subclasses and still
 * read event and id from the base type.
 */
package com.mireto.realtimekit.plugins.socketservice

import kotlinx.serialization.json.JsonElement

/**
 * A plugin event received from the socket service. [event] is the [PluginsSocketEvent] id it came
 * with and [id] the socket message id (for peer and room events the sending peer); messages that
 * carry no id have an empty one.
 */
sealed class PluginSocketMessage(val event: Int, val id: String = "") {

    /**
     * AddPlugin and RemovePlugin pass no id, so their base id stays the empty default.
     */
    data class AddPlugin(val pluginId: String, val enabledBy: String) :
        PluginSocketMessage(PluginsSocketEvent.ADD_PLUGIN.id)

    data class RemovePlugin(val pluginId: String, val disabledBy: String) :
        PluginSocketMessage(PluginsSocketEvent.REMOVE_PLUGIN.id)

    /**
     * In the enable and disable messages for peers and room, peerId is both a field and the base
     * id, so the two always agree.
     */
    data class EnablePluginForPeers(val peerId: String, val pluginId: String, val enabledBy: String) :
        PluginSocketMessage(PluginsSocketEvent.ENABLE_PLUGIN_FOR_PEERS.id, peerId)

    data class EnablePluginForRoom(val peerId: String, val pluginId: String, val enabledBy: String) :
        PluginSocketMessage(PluginsSocketEvent.ENABLE_PLUGIN_FOR_ROOM.id, peerId)

    data class DisablePluginForPeers(val peerId: String, val pluginId: String, val disabledBy: String) :
        PluginSocketMessage(PluginsSocketEvent.DISABLE_PLUGIN_FOR_PEERS.id, peerId)

    data class DisablePluginForRoom(val peerId: String, val pluginId: String, val disabledBy: String) :
        PluginSocketMessage(PluginsSocketEvent.DISABLE_PLUGIN_FOR_ROOM.id, peerId)

    /**
     * pluginData stays a raw JsonElement, so no schema is applied to it at this level.
     */
    data class CustomPluginEventToPeers(val senderPeerId: String, val pluginId: String, val pluginData: JsonElement) :
        PluginSocketMessage(PluginsSocketEvent.CUSTOM_PLUGIN_EVENT_TO_PEERS.id, senderPeerId)

    data class CustomPluginEventToRoom(val senderPeerId: String, val pluginId: String, val pluginData: JsonElement) :
        PluginSocketMessage(PluginsSocketEvent.CUSTOM_PLUGIN_EVENT_TO_ROOM.id, senderPeerId)

    /**
     * The three key-level store messages share one PluginStore payload and differ only in event
     * id.
     */
    data class StoreInsertKeys(val senderPeerId: String, val pluginStore: PluginStore) :
        PluginSocketMessage(PluginsSocketEvent.STORE_INSERT_KEYS.id, senderPeerId)

    data class StoreGetKeys(val senderPeerId: String, val pluginStore: PluginStore) :
        PluginSocketMessage(PluginsSocketEvent.STORE_GET_KEYS.id, senderPeerId)

    data class StoreDeleteKeys(val senderPeerId: String, val pluginStore: PluginStore) :
        PluginSocketMessage(PluginsSocketEvent.STORE_DELETE_KEYS.id, senderPeerId)

    /**
     * StoreDelete names the whole store by pluginId and storeName instead of carrying a
     * PluginStore.
     */
    data class StoreDelete(val senderPeerId: String, val pluginId: String, val storeName: String) :
        PluginSocketMessage(PluginsSocketEvent.STORE_DELETE.id, senderPeerId)
}
