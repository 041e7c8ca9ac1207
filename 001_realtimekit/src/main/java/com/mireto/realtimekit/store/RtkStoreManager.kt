package com.mireto.realtimekit.store

import com.mireto.realtimekit.plugins.socketservice.PluginSocketMessage
import com.mireto.realtimekit.plugins.socketservice.PluginsSocketHandler
import com.mireto.realtimekit.utils.JsonUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Keeps one RtkStore per name, all under meetingId as the plugin id, and applies incoming server
 * store messages to them.
 */
class RtkStoreManager(
    private val pluginSocketHandler: PluginsSocketHandler,
    private val coroutineScope: CoroutineScope,
    private val getPeerId: () -> String,
    private val meetingId: String,
) {
    private val stores: MutableMap<String, RtkStore> = mutableMapOf()

    init {
        // Runs for the lifetime of coroutineScope; messages for stores not yet created are
        // dropped, not buffered.
        pluginSocketHandler
            .listenToPluginSocketMessages()
            .onEach { handleSocketMessage(it) }
            .launchIn(coroutineScope)
    }

    /** Get an existing store by name, or null if it hasn't been created. */
    operator fun get(name: String): RtkStore? = stores[name]

    /** Create (or retrieve) a store by name. If already created, returns the existing instance. */
    fun create(name: String): RtkStore {
        // Throws IllegalArgumentException; internal callers use createReserved to bypass this.
        require(name !in RESERVED_STORE_NAMES) {
            "\"$name\" is a reserved store name and cannot be created by the caller."
        }
        return createReserved(name)
    }

    /** Creates (or retrieves) a store without the reserved-name check. */
    internal fun createReserved(name: String): RtkStore {
        // The fetch below runs only on first creation; later calls return the cached store without
        // refetching.
        return stores.getOrPut(name) {
            val newStore =
                RtkStore(
                    name = name,
                    socketHandler = pluginSocketHandler,
                    meetingId = meetingId,
                    coroutineScope = coroutineScope,
                )

            // Ask the server for this store's keys.
            coroutineScope.launch {
                // Launched so creation does not suspend; the store is returned before any fetched
                // keys are applied.
                pluginSocketHandler.storeGetKeys(
                    pluginId = meetingId,
                    store = name,
                    getKeys = listOf(),
                    null,
                )
            }

            newStore
        }
    }

    /** Handle incoming socket messages that target a local store. Filters by pluginId. */
    private fun handleSocketMessage(message: PluginSocketMessage?) {
        when (message) {
            is PluginSocketMessage.StoreGetKeys -> {
                // The socket carries messages for every plugin, so anything for another plugin id
                // is ignored.
                if (message.pluginStore.pluginId != this@RtkStoreManager.meetingId) return
                val store = stores[message.pluginStore.storeName] ?: return
                for (item in message.pluginStore.storeItems) {
                    // The initial snapshot is emitted like remote inserts (subscribers such as
                    // the plugins store learn the keys set before this peer came), and is never
                    // echoed to the server. It is not filtered by peer, so it includes this
                    // peer's own keys.
                    store.set(
                        key = item.key,
                        value = JsonUtils.deserialize(item.payload),
                        sync = false,
                        emit = true,
                    )
                }
            }

            is PluginSocketMessage.StoreInsertKeys -> {
                if (message.pluginStore.pluginId != this@RtkStoreManager.meetingId) return
                val store = stores[message.pluginStore.storeName] ?: return
                for (item in message.pluginStore.storeItems) {
                    // Ignore changes made by this peer.
                    if (item.peerId != getPeerId()) {
                        store.set(
                            key = item.key,
                            value = JsonUtils.deserialize(item.payload),
                            sync = false,
                            emit = true,
                        )
                    }
                }
            }

            is PluginSocketMessage.StoreDeleteKeys -> {
                if (message.pluginStore.pluginId != this@RtkStoreManager.meetingId) return
                val store = stores[message.pluginStore.storeName] ?: return
                for (item in message.pluginStore.storeItems) {
                    // Ignore deletions made by this peer.
                    if (item.peerId != getPeerId()) {
                        // Remote deletions update local state only; sync false avoids
                        // sending them back.
                        store.delete(key = item.key, sync = false, emit = true)
                    }
                }
            }

            else -> { /* Not a store message — ignore */ }
        }
    }

    companion object {
        /** Store names reserved for internal use. */
        internal val RESERVED_STORE_NAMES = setOf("__rtk_plugins__")
    }
}
