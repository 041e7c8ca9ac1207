package com.mireto.realtimekit.plugins.socketservice

import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonElement

/**
 * Except for getActivePlugins, every call returns Unit, so results such as the keys requested by
 * storeGetKeys can only be observed through listenToPluginSocketMessages. Collectors of that flow
 * must handle null elements. addPlugin and removePlugin take no messageId, while every other send
 * lets the caller pass one or null.
 */
interface PluginsSocketHandler {
    // region Setup
    /**
     * Act as a evenEmitter and let other service objects listen for socket message specific to plugins
     * */
    fun listenToPluginSocketMessages(): Flow<PluginSocketMessage?>


    // endregion Setup
    // region Room Setup
    /**
     * Add a plugin object to the room
     * @param pluginId - ID of the plugin
     * @param staggered - whether the plugin is added as staggered
     * */
    suspend fun addPlugin(pluginId: String, staggered: Boolean)

    /**
     * Remove a plugin from the room
     * @param pluginId - ID of the plugin
     * */
    suspend fun removePlugin(pluginId: String)

    /**
     * Get list of active plugins added to the room
     * */
    suspend fun getActivePlugins(): List<ActivePlugin>

    // endregion Room Setup
    // region Action events
    /**
     * Send an action event to entire room
     * @param pluginId - ID of the plugin
     * @param data - JsonElement to be sent with action
     * @param messageId - optional ID of the message
     * */
    suspend fun sendCustomPluginEventToRoom(pluginId: String, data: JsonElement, messageId: String?)

    /**
     * Send an action event to peers
     * @param pluginId - ID of the plugin
     * @param peerIds - List of peers to notify
     * @param data - JsonElement to be sent with action
     * @param messageId - optional ID of the message
     * */
    suspend fun sendCustomPluginEventToPeers(pluginId: String, peerIds: List<String>, data: JsonElement, messageId: String?)

    // endregion Action events
    // region Room level plugin states
    /**
     * Enable a plugin at room level
     * @param pluginId - ID of the plugin
     * @param messageId - optional ID of the message
     * */
    suspend fun enablePluginForRoom(pluginId: String, messageId: String?)

    /**
     * Disable a plugin at room level
     * @param pluginId - ID of the plugin
     * @param messageId - optional ID of the message
     * */
    suspend fun disablePluginForRoom(pluginId: String, messageId: String?)

    // endregion Room level plugin states
    // region Peer level plugin states
    /**
     * Enable a plugin at peer level
     * @param pluginId - ID of the plugin
     * @param peerIds - List of peerIds to enable the plugin for
     * @param messageId - optional ID of the message
     * */
    suspend fun enablePluginForPeers(pluginId: String, peerIds: List<String>, messageId: String?)

    /**
     * Disable a plugin at peer level
     * @param pluginId - ID of the plugin
     * @param peerIds - List of peerIds to disable the plugin for
     * @param messageId - optional ID of the message
     * */
    suspend fun disablePluginForPeers(pluginId: String, peerIds: List<String>, messageId: String?)

    // endregion Peer level plugin states
    // region Store
    /**
     * Insert into KV store of a plugin
     *
     * @param pluginId
     * @param store
     * @param insertKeys
     * @param messageId
     */
    suspend fun storeInsertKeys(pluginId: String, store: String, insertKeys: List<PluginStoreKeyEntry>, messageId: String?)

    /**
     * Get items from the KV store of a plugin
     * @param pluginId
     * @param store
     * @param getKeys
     * @param messageId
     */
    suspend fun storeGetKeys(pluginId: String, store: String, getKeys: List<String>, messageId: String?)

    /**
     * Remove items from the KV store of a plugin
     * @param pluginId
     * @param store
     * @param deleteKeys
     * @param messageId
     */
    suspend fun storeDeleteKeys(pluginId: String, store: String, deleteKeys: List<String>, messageId: String?)

    /**
     * Delete the entire KV store of a plugin
     * @param pluginId
     * @param store
     * @param messageId
     */
    suspend fun deleteStore(pluginId: String, store: String, messageId: String?)

    /**
     * This is the element type returned by getActivePlugins. It pairs a plugin id with its
     * enabledBy string and carries no payload.
     */
    data class ActivePlugin(
        val id: String,
        val enabledBy: String,
    )

    /**
     * Unlike PluginStore.PluginStoreItem.payload, this payload may be null, so an insert entry can
     * name a key without a value. Readers of store items get a non-null JsonElement, so the null
     * case is only for insert requests.
     */
    data class PluginStoreKeyEntry(
        val key: String,
        val payload: JsonElement?,
    )

    // endregion Store
}
