/*
 * Routes one message from a plugin by its integer "type" field: some types go to the socket
 * handler (room and peer events, enabling and disabling the plugin, store operations), others get
 * a local reply built from controller state and sent back through submitMessageToPlugin. The class
 * is a suspend function over a CoroutineScope that holds the message, the controller and the
 * plugin id. invoke reads "type", "uuid" and "payload" once and then branches. A missing or
 * wrong-shaped field usually ends the branch with a bare return and no reply; only the
 * parent-event branch logs first.
 */
package com.mireto.realtimekit.plugins.socketservice

import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.plugins.LocalPluginEvent
import com.mireto.realtimekit.plugins.PluginMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

@Suppress("MagicNumber", "NestedBlockDepth")
internal class SocketServicePluginsControllerOnPluginMessageClosure2(
    private val pluginMessage: PluginMessage,
    private val controller: SocketServicePluginsController,
    private val pluginId: String
) : suspend (CoroutineScope) -> Unit {

    /**
     * A type that matches no branch, including an absent one, falls through the when and does
     * nothing.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        val message = pluginMessage.message
        // jsonPrimitive and int throw if "type" is present but is not a numeric primitive, so such
        // a message fails here before any branch runs.
        val type = message["type"]?.jsonPrimitive?.int
        val uuid = message["uuid"]?.jsonPrimitive?.content
        val payload = message["payload"]

        when (type) {
            PluginsSocketEvent.CUSTOM_PLUGIN_EVENT_TO_ROOM.id -> {
                // Any JSON shape, whether object, array or primitive, is forwarded to the room;
                // only an absent "payload" key stops it.
                if (payload == null) return
                controller.pluginsSocketHandler.sendCustomPluginEventToRoom(pluginId, payload, uuid)
            }

            PluginsSocketEvent.CUSTOM_PLUGIN_EVENT_TO_PEERS.id -> {
                if (payload !is JsonObject) return
                // A null from the controller's peer-id helper drops the message. Otherwise the
                // whole payload object is forwarded along with the extracted ids.
                val peerIds = controller.extractPeerIdsFromPluginMessagePayload(payload) ?: return
                controller.pluginsSocketHandler.sendCustomPluginEventToPeers(
                    pluginId,
                    peerIds,
                    payload,
                    uuid
                )
            }

            // Room-wide enabling reads no payload, so only the plugin id and uuid matter here.
            PluginsSocketEvent.ENABLE_PLUGIN_FOR_ROOM.id -> {
                controller.pluginsSocketHandler.enablePluginForRoom(pluginId, uuid)
            }

            PluginsSocketEvent.ENABLE_PLUGIN_FOR_PEERS.id -> {
                if (payload !is JsonObject) return
                val peerIds = controller.extractPeerIdsFromPluginMessagePayload(payload) ?: return
                controller.pluginsSocketHandler.enablePluginForPeers(pluginId, peerIds, uuid)
            }

            PluginsSocketEvent.DISABLE_PLUGIN_FOR_ROOM.id -> {
                controller.pluginsSocketHandler.disablePluginForRoom(pluginId, uuid)
            }

            PluginsSocketEvent.DISABLE_PLUGIN_FOR_PEERS.id -> {
                if (payload !is JsonObject) return
                val peerIds = controller.extractPeerIdsFromPluginMessagePayload(payload) ?: return
                controller.pluginsSocketHandler.disablePluginForPeers(pluginId, peerIds, uuid)
            }

            PluginsSocketEvent.STORE_INSERT_KEYS.id -> {
                if (payload !is JsonObject) return
                // "store" and "insertKeys" are both required; if either is missing, nothing is
                // sent and the plugin gets no reply. If "insertKeys" is not an array, jsonArray
                // throws.
                val store = payload["store"]?.jsonPrimitive?.content ?: return
                val insertKeys = payload["insertKeys"]?.jsonArray ?: return
                val insertKeysArray =
                    ArrayList<PluginsSocketHandler.PluginStoreKeyEntry>()
                for (insertKey in insertKeys) {
                    // Entries without a "key" are skipped rather than rejected. For example,
                    // [{"key":"a","payload":1},{"payload":2}] yields one entry "a". An entry with
                    // no "payload" keeps a null payload, and a non-object entry throws in
                    // jsonObject.
                    val key = insertKey.jsonObject["key"]?.jsonPrimitive?.content ?: continue
                    val insertKeyPayload = insertKey.jsonObject["payload"]
                    insertKeysArray.add(PluginsSocketHandler.PluginStoreKeyEntry(key, insertKeyPayload))
                }
                controller.pluginsSocketHandler.storeInsertKeys(pluginId, store, insertKeysArray, uuid)
            }

            PluginsSocketEvent.STORE_GET_KEYS.id -> {
                if (payload !is JsonObject) return
                val store = payload["store"]?.jsonPrimitive?.content ?: return
                val getKeys = payload["getKeys"]?.jsonArray ?: return
                val getKeysArray = ArrayList<String>()
                // Only the "key" of each entry is used. If every entry lacks one, an empty list is
                // still sent to the handler.
                for (getKey in getKeys) {
                    val key = getKey.jsonObject["key"]?.jsonPrimitive?.content ?: continue
                    getKeysArray.add(key)
                }
                controller.pluginsSocketHandler.storeGetKeys(pluginId, store, getKeysArray, uuid)
            }

            PluginsSocketEvent.STORE_DELETE_KEYS.id -> {
                if (payload !is JsonObject) return
                val store = payload["store"]?.jsonPrimitive?.content ?: return
                val deleteKeys = payload["deleteKeys"]?.jsonArray ?: return
                val deleteKeysArray = ArrayList<String>()
                for (deleteKey in deleteKeys) {
                    // Entries are filtered the same way as in the get branch, so an empty delete
                    // list can reach storeDeleteKeys.
                    val key = deleteKey.jsonObject["key"]?.jsonPrimitive?.content ?: continue
                    deleteKeysArray.add(key)
                }
                controller.pluginsSocketHandler.storeDeleteKeys(pluginId, store, deleteKeysArray, uuid)
            }

            PluginsSocketEvent.STORE_DELETE.id -> {
                if (payload !is JsonObject) return
                // Deleting a whole store needs only its name.
                val store = payload["store"]?.jsonPrimitive?.content ?: return
                controller.pluginsSocketHandler.deleteStore(pluginId, store, uuid)
            }

            LocalPluginEvent.GET_PLUGIN_INITIATOR.id -> {
                // If the plugin is not in _activePlugins, or its enabledBy is null, no reply is
                // sent and the plugin's request goes unanswered.
                val enabledBy = controller._activePlugins[pluginId]?.enabledBy ?: return

                val data = buildJsonObject {
                    put("enabledBy", enabledBy)
                }
                // The reply echoes the request's type and uuid, which lets the plugin pair it with
                // its pending request.
                controller.submitMessageToPlugin(
                    pluginId = pluginId,
                    messageType = type,
                    uuid = uuid,
                    data = data
                )
            }

            LocalPluginEvent.GET_DISPLAY_TITLE.id -> {
                val data = buildJsonObject {
                    put("displayTitle", controller.meetingTitle)
                }
                controller.submitMessageToPlugin(
                    pluginId = pluginId,
                    messageType = type,
                    uuid = uuid,
                    data = data
                )
            }

            LocalPluginEvent.GET_ROOM_NAME.id -> {
                val data = buildJsonObject {
                    // The "roomName" field is filled from meetingId, not from the meeting title
                    // used in the branch above.
                    put("roomName", controller.meetingId)
                }
                controller.submitMessageToPlugin(
                    pluginId = pluginId,
                    messageType = type,
                    uuid = uuid,
                    data = data
                )
            }

            LocalPluginEvent.CHAT_MESSAGE.id -> {
                if (payload !is JsonObject) return
                val messagePayload = payload["messagePayload"]?.jsonObject
                // The try returns without a reply when "peerIds" is present but is not an array,
                // because jsonArray throws in that case.
                val peerIds = try {
                    payload["peerIds"]?.jsonArray
                } catch (e: Exception) {
                    return
                }

                // messages addressed to specific peers are not sent from here
                if (!peerIds.isNullOrEmpty()) return

                // Only "text" messages are handled. Any other type, or a missing messagePayload,
                // gets no reply.
                when (messagePayload?.get("type")?.jsonPrimitive?.content) {
                    "text" -> {
                        try {
                            // This return sits inside the try, so a missing "message" text exits
                            // invoke with neither a success nor an error reply.
                            val textMessage = messagePayload["message"]?.jsonPrimitive?.content ?: return
                            controller.pluginChatSender.sendTextMessageFromPlugin(textMessage)
                            val data = buildJsonObject {
                                put("success", true)
                            }
                            controller.submitMessageToPlugin(
                                pluginId = pluginId,
                                messageType = type,
                                uuid = uuid,
                                data = data
                            )
                        } catch (e: Exception) {
                            // Any exception from sending, or from the success reply itself, is
                            // reported as {"error": message}. A null exception message becomes a
                            // JSON null.
                            val data = buildJsonObject {
                                put("error", e.message)
                            }
                            controller.submitMessageToPlugin(
                                pluginId = pluginId,
                                messageType = type,
                                uuid = uuid,
                                data = data
                            )
                        }
                    }
                }
            }

            LocalPluginEvent.GET_PEER.id -> {
                // If payload is present but is not an object, jsonObject throws. An absent payload
                // or an absent "peerId" takes the self branch below.
                val peerId =
                    payload?.jsonObject?.get("peerId")?.jsonPrimitive?.contentOrNull
                val selfParticipant = controller.selfParticipant

                val peer: JsonElement = if (peerId != null) {
                    // The peer is looked up only among joined participants. If the match is the
                    // local participant, it is serialized with organizationId. An unknown id, such
                    // as "x", yields {"peer": null}.
                    controller.rtkParticipants.joined.firstOrNull { it.id == peerId }?.let {
                        if (it.id == selfParticipant.id) {
                            SocketServicePluginsController.toJsonObject(selfParticipant, controller.organizationId)
                        } else {
                            SocketServicePluginsController.toJsonObject(it)
                        }
                    } ?: JsonNull
                } else {
                    // if peerId was null return this peer
                    SocketServicePluginsController.toJsonObject(selfParticipant, controller.organizationId)
                }

                val data = buildJsonObject {
                    put("peer", peer)
                }

                controller.submitMessageToPlugin(
                    pluginId = pluginId,
                    messageType = type,
                    uuid = uuid,
                    data = data
                )
            }

            LocalPluginEvent.GET_PEERS.id -> {
                // Every joined participant is serialized without organizationId, including the
                // local one if it is listed, unlike the self case in GET_PEER.
                val serializedPeers = controller.rtkParticipants.joined.map {
                    SocketServicePluginsController.toJsonObject(it)
                }
                val data = buildJsonObject {
                    put("peers", JsonArray(serializedPeers))
                }

                controller.submitMessageToPlugin(
                    pluginId = pluginId,
                    messageType = type,
                    uuid = uuid,
                    data = data
                )
            }

            LocalPluginEvent.CUSTOM_PLUGIN_EVENT_TO_PARENT.id -> {
                // A message for a plugin that is not active is dropped without logging, unlike the
                // payload checks below.
                val plugin = controller._activePlugins[pluginId] ?: return
                if (payload == null) {
                    RtkLogger.debug(
                        "PluginsController::onPluginMessage " +
                            "CUSTOM_PLUGIN_EVENT_TO_PARENT::payload is null"
                    )
                    return
                }

                if (payload !is JsonObject) {
                    RtkLogger.warn(
                        "PluginsController::onPluginMessage " +
                            "CUSTOM_PLUGIN_EVENT_TO_PARENT::" +
                            "error Malformed payload json object"
                    )
                    return
                }

                // No uuid is passed on this path, so this event is not tied to a request.
                controller.sendCustomPluginEventToParent(plugin, payload)
            }
        }
    }
}
