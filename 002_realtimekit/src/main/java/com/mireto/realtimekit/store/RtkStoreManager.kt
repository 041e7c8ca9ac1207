/*
 * Keeps one RtkStore per name for a meeting and keeps each in step with the plugin socket. create
 * registers a store and asks the server for its keys. A subscription started in init routes get,
 * insert and delete messages for this meeting to the named store, writing them without syncing
 * back and skipping inserts and deletes made by the local peer.
 */
package com.mireto.realtimekit.store

import com.mireto.realtimekit.meta.MetaController
import com.mireto.realtimekit.plugins.socketservice.PluginSocketMessage
import com.mireto.realtimekit.plugins.socketservice.PluginsSocketHandler
import com.mireto.realtimekit.utils.JsonUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class RtkStoreManager(
    private val pluginSocketHandler: PluginsSocketHandler,
    private val coroutineScope: CoroutineScope,
    private val metaController: MetaController,
    private val meetingId: String,
) {
    private val stores: MutableMap<String, RtkStore> = mutableMapOf()

    init {
        // Listen to incoming socket messages
        pluginSocketHandler.listenToPluginSocketMessages()
            .onEach { handleSocketMessage(it) }
            .launchIn(coroutineScope)
    }

    fun create(name: String): RtkStore {
        val store = RtkStore(name, pluginSocketHandler, meetingId, coroutineScope)
        // Reusing a name replaces the older store in the map, so only the newest one receives
        // socket updates.
        stores[name] = store

        // Fetch existing store data from server
        coroutineScope.launch {
            // The request runs in a coroutine, so create returns before any data arrives; the
            // reply comes back as a StoreGetKeys message handled below.
            pluginSocketHandler.storeGetKeys(meetingId, name, listOf(), null)
        }

        return store
    }

    private fun handleSocketMessage(message: PluginSocketMessage) {
        // Message types other than these three store ones are ignored.
        when (message) {
            is PluginSocketMessage.StoreGetKeys -> {
                // Messages for another meeting, or for a name not yet passed to create, are
                // dropped.
                if (message.pluginStore.pluginId != meetingId) return
                val store = stores[message.pluginStore.storeName] ?: return

                // This initial fill passes false for both sync and emit, so neither the server nor
                // listeners are notified.
                message.pluginStore.storeItems.forEach { msgItem ->
                    val key = msgItem.key

                    // A payload that deserializes to null is stored as a new bare Any() rather
                    // than skipped.
                    val value = JsonUtils.deserialize(msgItem.payload) ?: Any()
                    // Don't propagate values received from the socket
                    store.set(key, value, false, false)
                }
            }

            is PluginSocketMessage.StoreInsertKeys -> {
                if (message.pluginStore.pluginId != meetingId) return
                val store = stores[message.pluginStore.storeName] ?: return

                message.pluginStore.storeItems.forEach { msgItem ->
                    // Skip if inserted by this peer
                    if (msgItem.peerId == metaController.peerId) return@forEach

                    val key = msgItem.key

                    val value = JsonUtils.deserialize(msgItem.payload) ?: Any()
                    // Don't propagate, as this is from another client's request (i.e., from socketMessage)
                    store.set(key, value, sync = false, emit = true)
                }
            }

            is PluginSocketMessage.StoreDeleteKeys -> {
                if (message.pluginStore.pluginId != meetingId) return
                val store = stores[message.pluginStore.storeName] ?: return

                message.pluginStore.storeItems.forEach { msgItem ->
                    // Skip if deleted by this peer
                    if (msgItem.peerId == metaController.peerId) return@forEach

                    // Deletes from other peers reach listeners but are not sent back to the
                    // server.
                    store.delete(msgItem.key, sync = false, emit = true)
                }
            }

            else -> {}
        }
    }
}
