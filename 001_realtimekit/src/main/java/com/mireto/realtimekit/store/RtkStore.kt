/*
 * Keeps a named key-value store in memory for one meeting, mirrors writes to the server through
 * the socket handler, and can notify local listeners. Each write changes the map under the lock
 * first and then launches the socket insert or delete on the given scope. Listeners are kept per
 * key, and those under the wildcard key hear every emitted change. Bulk operations always sync and
 * never emit.
 */
package com.mireto.realtimekit.store

import com.mireto.realtimekit.plugins.socketservice.PluginsSocketHandler
import com.mireto.realtimekit.utils.JsonUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class RtkStore(
    val name: String,
    private val socketHandler: PluginsSocketHandler,
    private val meetingId: String,
    private val coroutineScope: CoroutineScope
) {
    /**
     * Holds only non-null values, because set turns a null value into a removal.
     */
    private val data = mutableMapOf<String, Any>()
    /**
     * Each list is read-only and is replaced whole on subscribe or unsubscribe.
     */
    private val listeners = mutableMapOf<String, List<(Any) -> Unit>>()
    /**
     * Guards both maps. It is reentrant, so a listener running inside an emit can call back into
     * the store on the same thread.
     */
    private val lock = ReentrantLock()

    /**
     * With emit, each listener gets a one-entry map. For example, set("a", 5, emit = true) passes
     * mapOf("a" to 5) to the "a" listeners and then to the wildcard ones.
     */
    fun set(key: String, value: Any?, sync: Boolean = true, emit: Boolean = false) {
        if (value == null) {
            lock.withLock {
                data.remove(key)
            }
            // The server call is launched, not awaited, so set returns before it completes.
            if(sync)coroutineScope.launch {
                socketHandler.storeDeleteKeys(
                    pluginId = meetingId,
                    store = name,
                    deleteKeys = listOf(key),
                    null
                )
            }
            // Listeners run while the lock is held.
            if(emit) {
                lock.withLock {
                    val updates = mapOf(key to null)
                    listeners[key]?.forEach { it(updates) }
                    // Wildcard listeners are notified of every change
                    listeners[WILDCARD_KEY]?.forEach { it(updates) }
                }
            }
            return
        }
        lock.withLock {
            data[key] = value
        }
        if(sync)coroutineScope.launch {
            socketHandler.storeInsertKeys(
                pluginId = meetingId,
                store = name,
                insertKeys = listOf(
                    PluginsSocketHandler.PluginStoreKeyEntry(
                        key = key,
                        payload = JsonUtils.serializeAny(value)
                    )
                ),
                null
            )
        }
        if(emit) {
            lock.withLock {
                val updates = mapOf(key to value)
                listeners[key]?.forEach { it(updates) }
                listeners[WILDCARD_KEY]?.forEach { it(updates) }
            }
        }
    }


    /**
     * All entries go in one insert call. An empty map still launches a call with an empty list.
     */
    fun bulkSet(items: Map<String, Any>) {
        lock.withLock {
            items.forEach { (key, value) -> data[key] = value }
        }
        coroutineScope.launch {
            socketHandler.storeInsertKeys(
                pluginId = meetingId,
                store = name,
                insertKeys = items.map { (key, value) ->
                    PluginsSocketHandler.PluginStoreKeyEntry(
                        key = key,
                        payload = JsonUtils.serializeAny(value)
                    )
                },
                null
            )
        }
    }

    /**
     * Merges with the current value and writes through set. update never emits, since emit keeps
     * its default there.
     */
    fun update(key: String, value: Any, sync: Boolean = true) {
        val existingValue = lock.withLock {
            data[key]
        }

        // A missing key stores value unchanged.
        if (existingValue == null) {
            set(key = key, value = value, sync = sync)
            return
        }
        // Collections of the same kind are merged, anything else is replaced
        val mergedValue = when {
            // Concatenates in order, so [1, 2] updated with [3] becomes [1, 2, 3].
            existingValue is List<*> && value is List<*> -> existingValue + value
            // Builds a new array of the existing elements followed by the new ones.
            existingValue is Array<*> && value is Array<*> -> arrayOf(*existingValue, *value)
            // On duplicate keys the entry from value wins, so {a=1, b=2} updated with {b=3} gives
            // {a=1, b=3}.
            existingValue is Map<*, *> && value is Map<*, *> -> existingValue + value
            existingValue is Set<*> && value is Set<*> -> existingValue + value
            else -> value
        }
        set(key = key, value = mergedValue, sync = sync)
    }

    /**
     * Sync and emit run whether or not the key was present. Deleting a missing key still sends a
     * delete and notifies with a null value.
     */
    fun delete(key: String, sync: Boolean = true, emit: Boolean = false) {
        lock.withLock {
            if(data.containsKey(key)) {
                data.remove(key)
            }
        }
        if(sync)coroutineScope.launch {
            socketHandler.storeDeleteKeys(
                pluginId = meetingId,
                store = name,
                deleteKeys = listOf(key),
                null
            )
        }
        if(emit) {
            lock.withLock {
                val updates = mapOf(key to null)
                listeners[key]?.forEach { it(updates) }
                listeners[WILDCARD_KEY]?.forEach { it(updates) }
            }
        }
    }

    /**
     * Sends one delete call for all keys and notifies no listeners.
     */
    fun bulkDelete(keys: List<String>) {
        lock.withLock {
            keys.forEach { data.remove(it) }
        }
        coroutineScope.launch {
            socketHandler.storeDeleteKeys(
                pluginId = meetingId,
                store = name,
                deleteKeys = keys,
                null
            )
        }
    }

    /**
     * A null result means the key is absent, since stored values are never null.
     */
    fun get(key: String): Any? {
        return data[key]
    }

    /**
     * Returns a copy of the backing map taken under the lock, so later writes do not show through it.
     */
    fun getAll(): Map<String, Any> = lock.withLock { data.toMap() }

    /**
     * Subscribing the same function twice registers it twice, so it runs twice per change.
     */
    fun subscribe(key: String, onChange: (Any) -> Unit) {
        lock.withLock {
            val keyListeners = listeners[key] ?: emptyList()
            listeners[key] = keyListeners + onChange
        }
    }

    fun unsubscribe(key: String, onChange: ((Any) -> Unit)? = null) {
        lock.withLock {
            if (onChange != null) {
                // Matching uses equality, so pass the same function object that was given to
                // subscribe. Every equal entry is removed.
                val keyListeners = listeners[key]?.filter { it != onChange }
                if (keyListeners != null) {
                    // An emptied list is removed rather than stored, so the map holds no empty
                    // entries.
                    if (keyListeners.isEmpty()) {
                         listeners.remove(key)
                    } else {
                        listeners[key] = keyListeners
                    }
                }
            } else {
                // Without onChange, every listener for the key is dropped.
                listeners.remove(key)
            }
        }
    }

    companion object {
        const val WILDCARD_KEY = "*"
    }
}
