/*
 * Holds one plugin's named key-value store as an immutable snapshot, each item keeping its key,
 * JSON payload, peer ID and timestamp.
 */
package com.mireto.realtimekit.plugins.socketservice

import kotlinx.serialization.json.JsonElement

data class PluginStore(
    val pluginId: String,
    val storeName: String,
    val storeItems: List<PluginStoreItem>,
) {
    data class PluginStoreItem(
        val timestamp: String,
        val peerId: String,
        val key: String,
        val payload: JsonElement,
    )
}
