package com.mireto.realtimekit.store

import com.mireto.realtimekit.plugins.socketservice.PluginsSocketHandler
import com.mireto.realtimekit.utils.JsonUtils
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RtkStore(
    val name: String,
    private val socketHandler: PluginsSocketHandler,
    private val meetingId: String,
    private val coroutineScope: CoroutineScope
) {
    companion object {
        const val WILDCARD_KEY = "*"
    }

    private val data = mutableMapOf<String, Any>()
    private val listeners = mutableMapOf<String, List<(String, Any?) -> Unit>>()
    private val lock = ReentrantLock()

    /**
     * Sets a value for a given key in the store.
     * @param key The key to set the value.
     * @param value The value to set.
     * @param sync Whether to sync the operation with the server.
     * @param emit Whether to emit the change to listeners.
     */
    fun set(key: String, value: Any, sync: Boolean = true, emit: Boolean = false) {
        lock.withLock {
            data[key] = value
        }

        if (sync) {
            // The local map changes right away, but the server write runs later in coroutineScope,
            // so it can finish after calls made after this one.
            coroutineScope.launch {
                val serializedValue = JsonUtils.serializeAny(value)
                val entry = PluginsSocketHandler.PluginStoreKeyEntry(key, serializedValue)
                socketHandler.storeInsertKeys(meetingId, name, listOf(entry), null)
            }
        }

        if (emit) {
            // Listeners run while the lock is held. A listener that blocks on another thread
            // calling into this store can deadlock. A listener on the same thread re-enters
            // without blocking, because the lock is reentrant.
            lock.withLock {
                // A listener on the exact key is called before any wildcard listener.
                listeners[key]?.forEach { it(key, value) }
                listeners[WILDCARD_KEY]?.forEach { it(key, value) }
            }
        }
    }

    /**
     * Bulk set multiple key-value pairs in the store.
     * @param items A map of key-value pairs to set.
     */
    fun bulkSet(items: Map<String, Any>) {
        // Unlike set, this never notifies listeners, and it always syncs with the server.
        lock.withLock {
            data.putAll(items)
        }

        coroutineScope.launch {
            val entries =
                items.map {
                    PluginsSocketHandler.PluginStoreKeyEntry(
                        it.key,
                        JsonUtils.serializeAny(it.value)
                    )
                }
            socketHandler.storeInsertKeys(meetingId, name, entries, null)
        }
    }

    private inline fun <reified T> checkGenericListType(list1: List<*>, list2: List<*>): Boolean {
        return list1.all { it is T } && list2.all { it is T }
    }

    private inline fun <reified T> checkGenericArrayType(array1: Array<*>, array2: Array<*>): Boolean {
        return array1.all { it is T } && array2.all { it is T }
    }

    private inline fun <reified K, reified V> checkGenericMapTypes(map1: Map<*, *>, map2: Map<*, *>): Boolean {
        return map1.keys.all { it is K } && map1.values.all { it is V } &&
                map2.keys.all { it is K } && map2.values.all { it is V }
    }

    private inline fun <reified T> checkGenericSetType(set1: Set<*>, set2: Set<*>): Boolean {
        return set1.all { it is T } && set2.all { it is T }
    }

    /**
     * Updates a value for a given key in the store. Works for lists, arrays, sets, and maps.
     * @param key The key to update.
     * @param value The value to merge or append.
     * @param sync Whether to sync the operation with the server.
     */
    fun update(key: String, value: Any, sync: Boolean = true) {
        // Only the read takes the lock, so another thread can change this key between this read
        // and the set below, and that change is overwritten.
        val currentData = lock.withLock { data[key] }

        if (currentData == null) {
            set(key, value, sync)
            return
        }

        // Merging happens only when both values have exactly the same runtime class. For example,
        // a listOf result and an ArrayList are different classes, so the new value simply replaces
        // the old one.
        if (currentData.javaClass != value.javaClass) {
            set(key, value, sync) // Type mismatch, override with new value
            return
        }

        when {
            currentData is List<*> && value is List<*> -> {
                // A List<*> check against Any fails on any null element, and a failed check leaves
                // the store unchanged without any error. The same applies to the array, map and
                // set branches.
                if (checkGenericListType<Any>(currentData, value)) {
                    val updatedList = currentData + value
                    set(key, updatedList, sync)
                }
            }

            currentData is Array<*> && value is Array<*> -> {
                if (checkGenericArrayType<Any>(currentData, value)) {
                    // The merged array is built with the contents of currentData first and then
                    // value. For example, [1, 2] and [3] give [1, 2, 3].
                    val updatedArray = arrayOf(*currentData, *value)
                    set(key, updatedArray, sync)
                }
            }

            currentData is Map<*, *> && value is Map<*, *> -> {
                if (checkGenericMapTypes<Any, Any>(currentData, value)) {
                    // Keys in value win over keys already stored. For example, {a=1, b=2} plus
                    // {b=3} gives {a=1, b=3}.
                    val updatedMap = currentData + value
                    set(key, updatedMap, sync)
                }
            }

            currentData is Set<*> && value is Set<*> -> {
                if (checkGenericSetType<Any>(currentData, value)) {
                    val updatedSet = currentData + value
                    set(key, updatedSet, sync)
                }
            }

            else -> set(key, value, sync) // Fallback to set for types that are not handled
        }
    }

    /**
     * Deletes a key from the store.
     * @param key The key to delete.
     * @param sync Whether to sync the operation with the server.
     * @param emit Whether to emit the change to listeners.
     */
    fun delete(key: String, sync: Boolean = true, emit: Boolean = false) {
        lock.withLock {
            // The containsKey check does nothing extra here, since remove on a missing key is
            // already a no-op.
            if (data.containsKey(key)) {
                data.remove(key)
            }
        }

        if (sync) {
            coroutineScope.launch {
                socketHandler.storeDeleteKeys(meetingId, name, listOf(key), null)
            }
        }

        if (emit) {
            lock.withLock {
                listeners[key]?.forEach { it(key, null) }
                // Listeners for a deleted key are removed after they are called once. Later sets
                // of that key only reach them if they subscribe again.
                listeners.remove(key)
                listeners[WILDCARD_KEY]?.forEach { it(key, null) }
            }
        }
    }

    /**
     * Bulk delete multiple keys from the store.
     * @param keys A list of keys to delete.
     */
    fun bulkDelete(keys: List<String>) {
        // Unlike delete, this never notifies listeners, and it always syncs with the server, even
        // when keys is empty.
        lock.withLock {
            keys.forEach { data.remove(it) }
        }

        coroutineScope.launch {
            socketHandler.storeDeleteKeys(meetingId, name, keys, null)
        }
    }

    /**
     * Gets the value for a given key from the store.
     * @param key The key to get the value for.
     * @return The value associated with the key.
     */
    fun get(key: String): Any? = data[key]

    /**
     * Gets all key-value pairs from the store.
     * @return A map of all key-value pairs.
     */
    fun getAll(): Map<String, Any> = lock.withLock { data.toMap() }

    /**
     * Subscribes to changes for a specific key.
     * @param key The key to subscribe to.
     * @param onChange The callback to invoke on change.
     */
    fun subscribe(key: String, onChange: (String, Any?) -> Unit) {
        lock.withLock {
            // Each subscribe builds a new list instead of changing the old one, so a list taken
            // from the map stays stable while its listeners are called.
            listeners[key] = listeners[key]?.plus(onChange) ?: listOf(onChange)
        }
    }

    /**
     * Unsubscribes a listener from a specific key.
     * @param key The key to unsubscribe from.
     * @param onChange The callback to remove.
     */
    fun unsubscribe(key: String, onChange: ((String, Any?) -> Unit)?) {
        lock.withLock {
            listeners[key]?.let {
                if (onChange != null) {
                    // Lambdas are compared with their own equality, so this only matches when the
                    // same function object that was subscribed is passed in.
                    val updatedListeners = it.filter { listener -> listener != onChange }
                    if (updatedListeners.isEmpty()) {
                        listeners.remove(key)
                    } else {
                        listeners[key] = updatedListeners
                    }
                } else {
                    // Passing null removes every listener for the key.
                    listeners.remove(key)
                }
            }
        }
    }
}
