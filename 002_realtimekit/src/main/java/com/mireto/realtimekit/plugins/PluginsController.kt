/*
 * Keeps a registry of every plugin passed in, plus the subset that is currently active, and makes
 * this controller each plugin's host meeting and file provider. When the room is joined, it
 * launches the subclass's loadActivePlugins on the scope. Activation and deactivation requests run
 * in the scope's context and are handed to the subclass hooks. Subclasses call the shared helpers,
 * which change the active map only when the plugin's local enable or disable succeeds, then notify
 * listeners and flutterNotifier. Custom plugin events are read from a JSON payload and passed on
 * to listeners.
 */
package com.mireto.realtimekit.plugins

import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.events.IEventController
import com.mireto.realtimekit.events.RtkEventType
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.utils.JsonUtils
import com.mireto.realtimekit.utils.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Abstract base implementation of RtkPlugins that implement `Active` plugins functionality.
 */
abstract class PluginsController(
    protected val scope: CoroutineScope,
    protected val pluginsInternalRoomJoinListenerStore: PluginsInternalRoomJoinListenerStore,
    private val flutterNotifier: IEventController,
    plugins: List<RtkPlugin>
) : EventEmitter<RtkPluginsEventListener>(), PluginHostMeeting, PluginFileProvider, PluginsInternalRoomJoinListener {

    /**
     * Keyed by plugin id; if the constructor list holds duplicate ids, the later plugin replaces
     * the earlier one in the map, but both still get this controller as host and file provider.
     */
    protected val _allPlugins = mutableMapOf<String, RtkPlugin>()
    /**
     * Filled and emptied by the enable and disable helpers below, and read by submitEventToPlugin.
     */
    val _activePlugins = mutableMapOf<String, RtkPlugin>()

    init {
        plugins.forEach { plugin ->
            _allPlugins[plugin.id] = plugin
            plugin.setHostMeeting(this)
            plugin.setFileProvider(this)
        }
    }

    /**
     * Each read returns a new list, so callers never iterate the live map while it changes.
     */
    val allPlugins: List<RtkPlugin>
        get() = _allPlugins.values.toList()

    val activePlugins: List<RtkPlugin>
        get() = _activePlugins.values.toList()

    override fun onRoomJoined() {
        // A failure while loading is logged here instead of escaping the launched coroutine.
        scope.launch {
            try {
                loadActivePlugins()
            } catch (e: Exception) {
                RtkLogger.error("RealtimeKitPlugin::loadActivePlugins::failure", e)
            }
        }
    }

    /**
     * Runs the subclass hook in the scope's context and returns its Result unchanged.
     */
    override suspend fun activatePlugin(pluginId: String, staggered: Boolean) =
        withContext(scope.coroutineContext) {
            addPlugin(pluginId, staggered)
        }

    override suspend fun deactivatePlugin(pluginId: String) =
        withContext(scope.coroutineContext) {
            removePlugin(pluginId)
        }

    override suspend fun onFileRequest(plugin: RtkPlugin) {
        withContext(scope.coroutineContext, PluginsControllerOnFileRequestClosure2(this, plugin))
    }

    // =======================
    // Abstract Functions
    // =======================
    protected abstract suspend fun loadActivePlugins()
    protected abstract suspend fun addPlugin(pluginId: String, staggered: Boolean): Result<Unit, Exception>
    protected abstract suspend fun removePlugin(pluginId: String): Result<Unit, Exception>

    // ===================================
    // Reusable Functions for Subclasses
    // ===================================
    protected fun submitEventToPlugin(pluginId: String, payload: JsonObject) {
        // Messages for a plugin that is not active are dropped silently.
        _activePlugins[pluginId]?.submitMessage(PluginMessage(payload))
    }

    protected suspend fun enablePluginLocallyAndNotify(pluginId: String, enabledBy: String) {
        // Looked up in all plugins, because the plugin is not active yet; an unknown id does
        // nothing.
        val plugin = _allPlugins[pluginId] ?: return
        val result = plugin.enableLocal(enabledBy)
        if (result is Result.Success) {
            // The map is updated before notifying, so the activePlugins list sent on the next
            // lines already includes this plugin.
            _activePlugins[plugin.id] = plugin
            emitEvent { it.onPluginActivated(plugin) }
            flutterNotifier.triggerEvent(RtkEventType.OnPluginsUpdates(activePlugins))
        }
    }

    protected suspend fun disablePluginLocallyAndNotify(pluginId: String) {
        // Only active plugins can be disabled; any other id returns without effect.
        val plugin = _activePlugins[pluginId] ?: return
        val result = plugin.disableLocal()
        if (result is Result.Success) {
            // The plugin is removed first, so the update sent below no longer lists it.
            _activePlugins.remove(plugin.id)
            emitEvent { it.onPluginDeactivated(plugin) }
            flutterNotifier.triggerEvent(RtkEventType.OnPluginsUpdates(activePlugins))
        }
    }

    /**
     * Clears every known plugin, active or not; _activePlugins itself is left as it is.
     */
    internal suspend fun onCleared() = withContext(scope.coroutineContext) {
        _allPlugins.values.forEach { plugin ->
            plugin.clear()
        }
    }

    fun sendCustomPluginEventToParent(
        plugin: RtkPlugin,
        eventPayload: JsonObject
    ) {
        // For example, {"eventName":"x"} with no "data" key reaches listeners as ("x", null).
        eventPayload["eventName"]?.jsonPrimitive?.content?.let { eventName ->
            val eventDataJsonElement = eventPayload["data"] ?: run {
                emitEvent { it.onPluginMessage(plugin, eventName, null) }
                return
            }

            // If deserializing fails, the event is logged and no listener is called.
            val eventData = try {
                JsonUtils.deserialize(eventDataJsonElement)
            } catch (e: Exception) {
                RtkLogger.error(
                    "RealtimeKitPlugin::sendCustomPluginEventToParent::error",
                    e
                )
                return
            }

            emitEvent { it.onPluginMessage(plugin, eventName, eventData) }
            return
        }

        // Reached only when the payload has no eventName.
        RtkLogger.info("RealtimeKitPlugin::sendCustomPluginEventToParent::error Event name is null")

        return
    }
}
