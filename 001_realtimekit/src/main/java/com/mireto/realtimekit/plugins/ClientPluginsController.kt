/*
 * Tracks which of a meeting's plugins are active and keeps that state in step with a shared store,
 * keyed by plugin id. Local activate and deactivate calls check permissions, write or clear the
 * plugin's entry in the store, then update the local active map. Store changes arrive through a
 * wildcard subscription made in onRoomJoined and go through handleStoreUpdate to the same enable
 * and disable helpers. Each change notifies plugin listeners and pushes the full active list to
 * flutterNotifier. Plugin messages are unpacked and forwarded to listeners as named events.
 */
package com.mireto.realtimekit.plugins

import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.events.IEventController
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.events.RtkEventType
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketStageStatus
import com.mireto.realtimekit.store.RtkStore
import com.mireto.realtimekit.store.RtkStoreManager
import com.mireto.realtimekit.utils.JsonUtils
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Name of the reserved store created on room join; its keys are plugin ids and its values are
 * entry maps, or null once the plugin is deactivated.
 */
const val PLUGINS_STORE_NAME = "__rtk_plugins__"

internal class ClientPluginsController(
    plugins: List<RtkPlugin>,
    private val storeManager: RtkStoreManager,
    private val flutterNotifier: IEventController,
    private val selfId: () -> String,
    internalEventsEmitter: EventEmitter<InternalEvents>
) : EventEmitter<RtkPluginsEventListener>(),
    PluginHostMeeting,
    InternalEvents {

    /**
     * Every plugin passed in, keyed by id; a later plugin with a duplicate id replaces the earlier
     * one.
     */
    private val _allPlugins = mutableMapOf<String, RtkPlugin>()
    /**
     * Subset of _allPlugins that is currently enabled, changed only through the enable and disable
     * helpers.
     */
    private val _activePlugins = mutableMapOf<String, RtkPlugin>()
    private var pluginsStore: RtkStore? = null
    /**
     * Kept so that onCleared can unsubscribe the same lambda instance that was subscribed.
     */
    private var wildcardListener: ((Any?) -> Unit)? = null

    /**
     * Each read returns a new list, in the insertion order of the underlying map.
     */
    val allPlugins: List<RtkPlugin> get() = _allPlugins.values.toList()
    val activePlugins: List<RtkPlugin> get() = _activePlugins.values.toList()

    /**
     * Every plugin gets this controller as its host, and registering for internal events is what
     * delivers onRoomJoined here.
     */
    init {
        plugins.forEach { plugin ->
            _allPlugins[plugin.id] = plugin
            plugin.hostMeeting = this
        }
        internalEventsEmitter.addListener(this)
    }

    override fun onRoomJoined(peers: List<WebSocketMeetingPeerUser>, pinnedPeerId: String?, stageStatus: WebSocketStageStatus) {
        try {
            // If createReserved throws, pluginsStore stays null, so later activations skip the
            // store write but still change local state.
            val store = storeManager.createReserved(PLUGINS_STORE_NAME)
            pluginsStore = store

            val listener: (Any?) -> Unit = { data -> handleStoreUpdate(data) }
            wildcardListener = listener
            store.subscribe("*", listener)

            // Replays existing entries one key at a time so that plugins already active at join
            // are enabled here too.
            store.getAll().forEach { (key, rawValue) ->
                handleStoreUpdate(mapOf(key to rawValue))
            }
        } catch (e: Exception) {
            RtkLogger.error("ClientPluginsController::onRoomJoined::failure", e)
        }
    }

    override suspend fun activatePlugin(pluginId: String, staggered: Boolean) {
        // Unknown ids are ignored without logging.
        val plugin = _allPlugins[pluginId] ?: return
        if (!plugin.permissions.canActivate) {
            RtkLogger.error("ClientPluginsController::activate::permission denied for $pluginId")
            return
        }

        val entry = mapOf(
            "name" to plugin.name,
            "icon" to plugin.icon,
            "id" to pluginId,
            "enabledBy" to selfId()
        )

        // Before join or after onCleared, pluginsStore is null, so only the local state changes.
        pluginsStore?.set(pluginId, entry, sync = true, emit = false)

        enablePluginLocallyAndNotify(pluginId, selfId())
    }

    override suspend fun deactivatePlugin(pluginId: String) {
        val plugin = _activePlugins[pluginId] ?: return
        // The peer who enabled a plugin may always deactivate it; for example, with enabledBy "a"
        // and selfId "a" this passes even when canDeactivate is false.
        val canDeactivate = plugin.permissions.canDeactivate || plugin.enabledBy == selfId()
        if (!canDeactivate) {
            RtkLogger.error("ClientPluginsController::deactivate::permission denied for $pluginId")
            return
        }

        pluginsStore?.set(pluginId, null, sync = true, emit = false)

        disablePluginLocallyAndNotify(pluginId)
    }

    override suspend fun onPluginMessage(pluginId: String, pluginMessage: PluginMessage) {
        val plugin = _activePlugins[pluginId]
        if (plugin == null) {
            RtkLogger.debug("ClientPluginsController::onPluginMessage::plugin $pluginId not active")
            return
        }

        // Expects a message shaped like {"payload": {"eventName": ..., "data": ...}}; a payload
        // that is missing or not an object is dropped.
        val payload = pluginMessage.message["payload"] as? JsonObject
        if (payload == null) {
            RtkLogger.debug("ClientPluginsController::onPluginMessage::missing/invalid payload")
            return
        }

        sendCustomPluginEventToParent(plugin, payload)
    }

    @Suppress("UNCHECKED_CAST")
    private fun handleStoreUpdate(data: Any?) {
        // A null value disables the plugin; a map with a string enabledBy enables it; anything
        // else is skipped. For example, {"p1": null, "p2": {"enabledBy": "u1"}} disables p1 and
        // enables p2 for u1.
        val map = data as? Map<*, *> ?: return

        map.forEach { (key, value) ->
            val namespacedId = key as? String ?: return@forEach

            if (value == null) {
                disablePluginLocallyAndNotify(namespacedId)
                return@forEach
            }

            val entry = value as? Map<*, *> ?: return@forEach
            val enabledBy = entry["enabledBy"] as? String ?: return@forEach
            enablePluginLocallyAndNotify(namespacedId, enabledBy)
        }
    }

    private fun enablePluginLocallyAndNotify(pluginId: String, enabledBy: String) {
        val plugin = _allPlugins[pluginId] ?: return
        // Makes enabling idempotent, so a replayed or echoed entry for an active plugin emits no
        // duplicate event.
        if (_activePlugins.containsKey(pluginId)) return

        plugin.enableLocal(enabledBy)
        _activePlugins[plugin.id] = plugin

        emitEvent { it.onPluginActivated(plugin) }
        // Read after the insert, so the pushed list includes the newly enabled plugin.
        flutterNotifier.triggerEvent(RtkEventType.OnPluginsUpdates(activePlugins))
    }

    private fun disablePluginLocallyAndNotify(pluginId: String) {
        // Ids that are not active are ignored, so repeated null entries produce no extra events.
        val plugin = _activePlugins[pluginId] ?: return
        plugin.disableLocal()
        _activePlugins.remove(plugin.id)

        emitEvent { it.onPluginDeactivated(plugin) }
        flutterNotifier.triggerEvent(RtkEventType.OnPluginsUpdates(activePlugins))
    }

    private fun sendCustomPluginEventToParent(plugin: RtkPlugin, eventPayload: JsonObject) {
        val eventName = eventPayload["eventName"]?.jsonPrimitive?.content
        if (eventName == null) {
            RtkLogger.info("ClientPluginsController::sendCustomPluginEventToParent::eventName is null")
            return
        }

        val eventDataElement = eventPayload["data"]
        // A missing data key still emits the event with null data, while data that fails to
        // deserialize drops the event.
        if (eventDataElement == null) {
            emitEvent { it.onPluginMessage(plugin, eventName, null) }
            return
        }

        val eventData = try {
            JsonUtils.deserialize(eventDataElement)
        } catch (e: Exception) {
            RtkLogger.error("ClientPluginsController::sendCustomPluginEventToParent::error", e)
            return
        }

        emitEvent { it.onPluginMessage(plugin, eventName, eventData) }
    }

    /**
     * Tears down store subscriptions and every plugin.
     */
    internal fun onCleared() {
        wildcardListener?.let { pluginsStore?.unsubscribe("*", it) }
        wildcardListener = null
        pluginsStore = null
        // Disables and clears every known plugin, including inactive ones, without emitting
        // deactivation events.
        _allPlugins.values.forEach { plugin ->
            plugin.disableLocal()
            plugin.clear()
        }
    }
}
