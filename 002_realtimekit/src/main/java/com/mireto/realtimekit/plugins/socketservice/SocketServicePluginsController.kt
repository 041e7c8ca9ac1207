/*
 * Connects a socket-service plugin backend to the local plugin state kept by PluginsController.
 * When constructed, it subscribes to the socket handler's stream of plugin messages in the given
 * scope and registers itself with the room-join listener store. Add and remove messages switch a
 * plugin's local active state. Every other message is wrapped in a type/uuid/payload JSON envelope
 * and forwarded to the plugin with that id. Outgoing add and remove requests go through the socket
 * handler and come back as Result values, so exceptions are logged and returned rather than
 * thrown.
 */
package com.mireto.realtimekit.plugins.socketservice

import com.mireto.realtimekit.events.IEventController
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.participants.RtkParticipants
import com.mireto.realtimekit.participants.RtkRemoteParticipant
import com.mireto.realtimekit.plugins.PluginChatSender
import com.mireto.realtimekit.plugins.PluginMessage
import com.mireto.realtimekit.plugins.PluginsController
import com.mireto.realtimekit.plugins.PluginsInternalRoomJoinListenerStore
import com.mireto.realtimekit.plugins.RtkPlugin
import com.mireto.realtimekit.self.RtkSelfParticipant
import com.mireto.realtimekit.utils.Result
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * SocketServicePluginsController class to handle communication between the socket service and plugins.
 *
 * @param meetingTitle The title of the meeting.
 * @param meetingId The ID of the meeting.
 * @param organizationId The ID of the organization.
 * @param pluginsSocketHandler The socket handler for plugin communication.
 * @param pluginChatSender The chat sender for plugins.
 * @param rtkParticipants The participants of the meeting.
 * @param selfParticipant The self participant.
 * @param scope The coroutine scope.
 * @param pluginsInternalRoomJoinListenerStore The store for room join listeners.
 * @param flutterNotifier The event controller for notifying events.
 * @param plugins The list of plugins.
 */
class SocketServicePluginsController(
    private val meetingTitle: String,
    private val meetingId: String,
    private val organizationId: String,
    internal val pluginsSocketHandler: PluginsSocketHandler,
    private val pluginChatSender: PluginChatSender,
    private val rtkParticipants: RtkParticipants,
    private val selfParticipant: RtkSelfParticipant,
    scope: CoroutineScope,
    pluginsInternalRoomJoinListenerStore: PluginsInternalRoomJoinListenerStore,
    flutterNotifier: IEventController,
    plugins: List<RtkPlugin>
) : PluginsController(scope, pluginsInternalRoomJoinListenerStore, flutterNotifier, plugins) {

    /**
     * Subscription and listener registration both happen at construction, so a live controller is
     * already receiving socket messages and is known to the store.
     */
    init {
        RtkLogger.info("RtkPlugins::using socket-service-plugins::")
        // onEach suspends for each message inside one collector coroutine, so messages are handled
        // one after another in arrival order and a slow handler delays the ones behind it. The
        // collection lasts as long as scope does.
        pluginsSocketHandler.listenToPluginSocketMessages().onEach { message ->
            handlePluginSocketMessage(message)
        }.launchIn(scope)

        // This registration is paired with removeListener in onCleared; changing one without the
        // other leaves the store holding a cleared controller.
        pluginsInternalRoomJoinListenerStore.addListener(this)
    }

    override suspend fun onPluginMessage(pluginId: String, pluginMessage: PluginMessage) {
        withContext(scope.coroutineContext) {
            // Runs the shared handler under the controller scope's context and passes this
            // controller as the one handling the message.
            onPluginMessageInScope(pluginMessage, this@SocketServicePluginsController, pluginId)
        }
    }

    /**
     * Reconciles local state with the room's list in two passes, disabling first and then
     * enabling. For example, local {a, b} and room {b, c} disables a and then enables b and c.
     * Unlike handleAddPluginSocketMessage, this enables every room plugin, including ones already
     * active.
     */
    protected override suspend fun loadActivePlugins() {
        val roomActivePlugins = pluginsSocketHandler.getActivePlugins()
        // Plugin ids are collected into a set so that checking each local id is a lookup rather
        // than a scan of the room list.
        val roomActivePluginIds = roomActivePlugins.map { it.id }.toSet()

        // 1. disable local plugins that are no longer active in the room
        for (localActivePluginId in _activePlugins.keys) {
            if (!roomActivePluginIds.contains(localActivePluginId)) {
                disablePluginLocallyAndNotify(localActivePluginId)
            }
        }

        // 2. enable all room active plugins locally
        roomActivePlugins.forEach { roomActivePlugin ->
            enablePluginLocallyAndNotify(roomActivePlugin.id, roomActivePlugin.enabledBy)
        }
    }

    /**
     * Success only means the handler call returned without throwing; staggered is passed through
     * unchanged. Any Exception is logged and returned as Failure.
     */
    protected override suspend fun addPlugin(pluginId: String, staggered: Boolean): Result<Unit, Exception> {
        RtkLogger.debug("RtkPlugin::addPlugin::")
        return try {
            pluginsSocketHandler.addPlugin(pluginId, staggered)
            RtkLogger.debug("RtkPlugin::addPlugin::success")
            Result.Success(Unit)
        } catch (e: Exception) {
            RtkLogger.error("RtkPlugin::addPlugin::failure", e)
            Result.Failure(e)
        }
    }

    /**
     * Follows the same pattern as addPlugin: the handler either returns and the result is Success,
     * or it throws and the exception is logged and returned as Failure.
     */
    protected override suspend fun removePlugin(pluginId: String): Result<Unit, Exception> {
        RtkLogger.debug("RtkPlugin::removePlugin::")
        return try {
            pluginsSocketHandler.removePlugin(pluginId)
            RtkLogger.debug("RtkPlugin::removePlugin::success")
            Result.Success(Unit)
        } catch (e: Exception) {
            RtkLogger.error("RtkPlugin::removePlugin::failure", e)
            Result.Failure(e)
        }
    }

    /**
     * Unregisters from the room-join store before the parent cleanup runs.
     */
    override suspend fun onCleared() {
        pluginsInternalRoomJoinListenerStore.removeListener()
        super.onCleared()
    }

    /**
     * Returns null when the payload has no peerIds key. Otherwise each array element's primitive
     * content becomes a string, so {"peerIds":["p1","p2"]} gives ["p1","p2"]. A non-array value or
     * a non-primitive element makes the jsonArray or jsonPrimitive accessor throw.
     */
    private fun extractPeerIdsFromPluginMessagePayload(payload: JsonObject): List<String>? = payload["peerIds"]?.run {
        val peerIdsJsonArray = jsonArray
        peerIdsJsonArray.map { it.jsonPrimitive.content }
    }

    /**
     * Only AddPlugin and RemovePlugin change local state. Every other branch builds a payload and
     * forwards it: enable messages carry enabledBy, disable messages carry disabledBy, custom
     * events nest pluginData under data, and store messages carry storeName, with storeItems added
     * for the key operations.
     */
    private suspend fun handlePluginSocketMessage(message: PluginSocketMessage) {
        when (message) {
            is PluginSocketMessage.AddPlugin -> {
                handleAddPluginSocketMessage(message)
            }

            is PluginSocketMessage.RemovePlugin -> {
                handleRemovePluginSocketMessage(message)
            }

            is PluginSocketMessage.EnablePluginForPeers -> {
                val data = buildJsonObject {
                    put("enabledBy", message.enabledBy)
                }
                submitMessageToPlugin(message.pluginId, message.event, message.id, data)
            }

            is PluginSocketMessage.EnablePluginForRoom -> {
                val data = buildJsonObject {
                    put("enabledBy", message.enabledBy)
                }
                submitMessageToPlugin(message.pluginId, message.event, message.id, data)
            }

            is PluginSocketMessage.DisablePluginForPeers -> {
                val data = buildJsonObject {
                    put("disabledBy", message.disabledBy)
                }
                submitMessageToPlugin(message.pluginId, message.event, message.id, data)
            }

            is PluginSocketMessage.DisablePluginForRoom -> {
                val data = buildJsonObject {
                    put("disabledBy", message.disabledBy)
                }
                submitMessageToPlugin(message.pluginId, message.event, message.id, data)
            }

            is PluginSocketMessage.CustomPluginEventToPeers -> {
                val data = buildJsonObject {
                    // The plugin's own data is nested one level down under data, not merged into
                    // the payload.
                    put("data", message.pluginData)
                }
                submitMessageToPlugin(message.pluginId, message.event, message.id, data)
            }

            is PluginSocketMessage.CustomPluginEventToRoom -> {
                val data = buildJsonObject {
                    put("data", message.pluginData)
                }
                submitMessageToPlugin(message.pluginId, message.event, message.id, data)
            }

            is PluginSocketMessage.StoreInsertKeys -> {
                val data = buildJsonObject {
                    // Store messages take the plugin id from pluginStore rather than from the
                    // message itself.
                    put("storeName", message.pluginStore.storeName)
                    put("storeItems", getStoreItemsAsJsonArray(message.pluginStore))
                }
                submitMessageToPlugin(message.pluginStore.pluginId, message.event, message.id, data)
            }

            is PluginSocketMessage.StoreGetKeys -> {
                val data = buildJsonObject {
                    put("storeName", message.pluginStore.storeName)
                    put("storeItems", getStoreItemsAsJsonArray(message.pluginStore))
                }
                submitMessageToPlugin(message.pluginStore.pluginId, message.event, message.id, data)
            }

            is PluginSocketMessage.StoreDeleteKeys -> {
                val data = buildJsonObject {
                    put("storeName", message.pluginStore.storeName)
                    put("storeItems", getStoreItemsAsJsonArray(message.pluginStore))
                }
                submitMessageToPlugin(message.pluginStore.pluginId, message.event, message.id, data)
            }

            is PluginSocketMessage.StoreDelete -> {
                val data = buildJsonObject {
                    // StoreDelete sends only the store name; there are no items to list.
                    put("storeName", message.storeName)
                }
                submitMessageToPlugin(message.pluginId, message.event, message.id, data)
            }
        }
    }

    private suspend fun handleAddPluginSocketMessage(message: PluginSocketMessage.AddPlugin) {
        // A missing entry counts as inactive, because a null isActive is not equal to true.
        if (_activePlugins[message.pluginId]?.isActive != true) {
            // process the add plugin command if it isn't already active
            enablePluginLocallyAndNotify(message.pluginId, message.enabledBy)
        }
    }

    private suspend fun handleRemovePluginSocketMessage(message: PluginSocketMessage.RemovePlugin) {
        // Unlike the add path, there is no active check here, so disabling runs even for a plugin
        // that is not active.
        disablePluginLocallyAndNotify(message.pluginId)
    }

    private fun submitMessageToPlugin(
        pluginId: String,
        messageType: Int,
        messageId: String,
        data: JsonObject
    ) {
        // For example, type 5 with id "abc" produces {"type":5,"uuid":"abc","payload":{...}},
        // where payload is the object built for that message kind.
        val eventPayload = buildJsonObject {
            put("type", messageType)
            put("uuid", messageId)
            put("payload", data)
        }

        submitEventToPlugin(pluginId, eventPayload)
    }

    companion object {
        /**
         * Emits one object per store item, in the store's order; an empty store yields [].
         */
        private fun getStoreItemsAsJsonArray(pluginStore: PluginStore) = buildJsonArray {
            for (pluginStoreItem in pluginStore.storeItems) {
                addJsonObject {
                    put("timestamp", pluginStoreItem.timestamp)
                    put("peerId", pluginStoreItem.peerId)
                    put("payload", pluginStoreItem.payload)
                    put("key", pluginStoreItem.key)
                }
            }
        }

        /**
         * The hidden-participant flag is written under both hidden_participant and
         * hiddenParticipant with the same value, so readers of either key see it.
         */
        private fun toJsonObject(participant: RtkRemoteParticipant): JsonObject = buildJsonObject {
            put("id", participant.id)
            put("userId", participant.userId)
            put("name", participant.name)
            put("picture", participant.picture)
            put("isHost", participant.isHost)
            put("customParticipantId", participant.customParticipantId)
            putJsonObject("flags") {
                put("recorder", participant.flags.recorder)
                put("hidden_participant", participant.flags.hiddenParticipant)
                put("hiddenParticipant", participant.flags.hiddenParticipant)
            }
            put("videoEnabled", participant.videoEnabled)
            put("audioEnabled", participant.audioEnabled)
        }

        /**
         * Builds the same fields as the remote-participant version, then adds the waitlist status,
         * the organization id passed in, and the recorder and hidden values taken from permissions
         * rather than from flags.
         */
        private fun toJsonObject(participant: RtkSelfParticipant, organizationId: String): JsonObject =
            buildJsonObject {
                put("id", participant.id)
                put("userId", participant.userId)
                put("name", participant.name)
                put("picture", participant.picture)
                put("isHost", participant.isHost)
                put("customParticipantId", participant.customParticipantId)
                putJsonObject("flags") {
                    put("recorder", participant.flags.recorder)
                    put("hidden_participant", participant.flags.hiddenParticipant)
                    put("hiddenParticipant", participant.flags.hiddenParticipant)
                }
                put("videoEnabled", participant.videoEnabled)
                put("audioEnabled", participant.audioEnabled)
                // Locale.ROOT makes the lowercased enum name the same whatever the device's
                // default locale is.
                put("waitlistStatus", participant.waitListStatus.name.lowercase(Locale.ROOT))
                put("organizationId", organizationId)
                put("isRecorder", participant.permissions.miscellaneous.isRecorder)
                put("isHidden", participant.permissions.miscellaneous.isHiddenParticipant)
            }
    }
}
