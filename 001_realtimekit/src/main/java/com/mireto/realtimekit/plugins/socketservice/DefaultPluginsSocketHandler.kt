/*
 * Carries plugin operations over a socket connection in both directions. Outgoing calls build a
 * request object from their arguments, encode it with that request type's ADAPTER and pass the
 * bytes to SocketService under a PluginsSocketEvent id; getActivePlugins instead reads a reply
 * from socketService.request. Incoming traffic uses the same event ids:
 * listenToPluginSocketMessages registers one listener on twelve ids, and handleSocketServiceEvent
 * decodes each payload into a PluginSocketMessage pushed into the flow. Free-form plugin data
 * travels as JSON text in UTF-8 bytes, converted by the companion helpers.
 */
package com.mireto.realtimekit.plugins.socketservice

import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.socket.socketservice.SocketService
import com.mireto.realtimekit.socket.socketservice.SocketServiceEventListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.callbackFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import okio.ByteString
import okio.ByteString.Companion.encodeUtf8
import socket.plugin.AddPluginRequest
import socket.plugin.DisablePluginForPeersRequest
import socket.plugin.DisablePluginForRoomRequest
import socket.plugin.DisablePluginResponse
import socket.plugin.EnablePluginForPeersRequest
import socket.plugin.EnablePluginForRoomRequest
import socket.plugin.EnablePluginResponse
import socket.plugin.EnablePluginsResponse
import socket.plugin.PluginEventResponse
import socket.plugin.PluginEventToPeersRequest
import socket.plugin.PluginEventToRoomRequest
import socket.plugin.PluginStoreDeleteKeysRequest
import socket.plugin.PluginStoreDeleteRequest
import socket.plugin.PluginStoreGetKeysRequest
import socket.plugin.PluginStoreInsertKeysRequest
import socket.plugin.PluginStoreResponse
import socket.plugin.RemovePluginRequest
import socket.plugin.StoreKeys

/**
 * Keeps no state beyond the injected socket service and Json instance. Each collection of
 * listenToPluginSocketMessages creates its own listener, so several collectors can run at once
 * with separate subscriptions.
 */
internal class DefaultPluginsSocketHandler(
	private val socketService: SocketService,
	private val json: Json,
) : PluginsSocketHandler {

	/**
	 * Unlike most senders here, this one and removePlugin pass no messageId to send; staggered is
	 * copied into the request unchanged.
	 */
	override suspend fun addPlugin(pluginId: String, staggered: Boolean) {
		val req = AddPluginRequest(plugin_id = pluginId, staggered = staggered)
		socketService.send(
			event = PluginsSocketEvent.ADD_PLUGIN.id,
			payload = AddPluginRequest.ADAPTER.encode(req),
		)
	}

	override suspend fun removePlugin(pluginId: String) {
		val req = RemovePluginRequest(plugin_id = pluginId)
		socketService.send(
			event = PluginsSocketEvent.REMOVE_PLUGIN.id,
			payload = RemovePluginRequest.ADAPTER.encode(req),
		)
	}

	/**
	 * The elvis return inside the try exits the whole function, so a null reply yields an empty
	 * list without touching the catch block.
	 */
	override suspend fun getActivePlugins(): List<PluginsSocketHandler.ActivePlugin> {
		return try {
			val response = socketService.request(PluginsSocketEvent.GET_PLUGINS.id, null)
				?: return emptyList()
			// Only plugin_id and enabled_by are kept for each entry, and the server's order is
			// preserved.
			val parsed = EnablePluginsResponse.ADAPTER.decode(response)
			parsed.plugins.map {
				PluginsSocketHandler.ActivePlugin(
					pluginId = it.plugin_id,
					enabledBy = it.enabled_by,
				)
			}
		} catch (e: Exception) {
			// Request and decode failures alike are logged and rethrown as one new Exception with
			// a fixed message, carrying the original as a suppressed exception.
			val exception = Exception("Failed to get active plugins from server").apply {
				addSuppressed(e)
			}
			// The message was set by the constructor just above, so the non-null assertion cannot
			// fail.
			RtkLogger.error(exception.message!!, e)
			throw exception
		}
	}

	override suspend fun sendCustomPluginEventToRoom(
		pluginId: String,
		data: JsonElement,
		messageId: String?,
	) {
		// The element is written as JSON text, then UTF-8 encoded; for example {"a":1} becomes 7
		// bytes in plugin_data.
		val req = PluginEventToRoomRequest(
			plugin_id = pluginId,
			plugin_data = json.encodeToByteString(data),
		)
		// messageId may be null and is forwarded as given.
		socketService.send(
			event = PluginsSocketEvent.CUSTOM_PLUGIN_EVENT_TO_ROOM.id,
			payload = PluginEventToRoomRequest.ADAPTER.encode(req),
			messageId = messageId,
		)
	}

	override suspend fun sendCustomPluginEventToPeers(
		pluginId: String,
		peerIds: List<String>,
		data: JsonElement,
		messageId: String?,
	) {
		// peerIds is copied into the request as given; an empty list is not checked here.
		val req = PluginEventToPeersRequest(
			peer_ids = peerIds,
			plugin_id = pluginId,
			plugin_data = json.encodeToByteString(data),
		)
		socketService.send(
			event = PluginsSocketEvent.CUSTOM_PLUGIN_EVENT_TO_PEERS.id,
			payload = PluginEventToPeersRequest.ADAPTER.encode(req),
			messageId = messageId,
		)
	}

	/**
	 * Enable and disable calls for the room or for peers differ only in request type and event id;
	 * each carries just the plugin id and, for peers, the peer list.
	 */
	override suspend fun enablePluginForRoom(pluginId: String, messageId: String?) {
		val req = EnablePluginForRoomRequest(plugin_id = pluginId)
		socketService.send(
			event = PluginsSocketEvent.ENABLE_PLUGIN_FOR_ROOM.id,
			payload = EnablePluginForRoomRequest.ADAPTER.encode(req),
			messageId = messageId,
		)
	}

	override suspend fun disablePluginForRoom(pluginId: String, messageId: String?) {
		val req = DisablePluginForRoomRequest(plugin_id = pluginId)
		socketService.send(
			event = PluginsSocketEvent.DISABLE_PLUGIN_FOR_ROOM.id,
			payload = DisablePluginForRoomRequest.ADAPTER.encode(req),
			messageId = messageId,
		)
	}

	override suspend fun enablePluginForPeers(
		pluginId: String,
		peerIds: List<String>,
		messageId: String?,
	) {
		val req = EnablePluginForPeersRequest(plugin_id = pluginId, peer_ids = peerIds)
		socketService.send(
			event = PluginsSocketEvent.ENABLE_PLUGIN_FOR_PEERS.id,
			payload = EnablePluginForPeersRequest.ADAPTER.encode(req),
			messageId = messageId,
		)
	}

	override suspend fun disablePluginForPeers(
		pluginId: String,
		peerIds: List<String>,
		messageId: String?,
	) {
		val req = DisablePluginForPeersRequest(plugin_id = pluginId, peer_ids = peerIds)
		socketService.send(
			event = PluginsSocketEvent.DISABLE_PLUGIN_FOR_PEERS.id,
			payload = DisablePluginForPeersRequest.ADAPTER.encode(req),
			messageId = messageId,
		)
	}

	override suspend fun storeInsertKeys(
		pluginId: String,
		store: String,
		insertKeys: List<PluginsSocketHandler.PluginStoreKeyEntry>,
		messageId: String?,
	) {
		// insertKeys keeps its order. A null entry payload stays null rather than being encoded,
		// and a non-null one becomes UTF-8 JSON bytes.
		val req = PluginStoreInsertKeysRequest(
			plugin_id = pluginId,
			store = store,
			insert_keys = insertKeys.map { entry ->
				StoreKeys(
					key = entry.key,
					payload = entry.payload?.let { json.encodeToByteString(it) },
				)
			},
		)

		socketService.send(
			event = PluginsSocketEvent.STORE_INSERT_KEYS.id,
			payload = PluginStoreInsertKeysRequest.ADAPTER.encode(req),
			messageId = messageId,
		)
	}

	override suspend fun storeGetKeys(
		pluginId: String,
		store: String,
		getKeys: List<String>,
		messageId: String?,
	) {
		// Only keys are sent: each StoreKeys is built with its key alone, so its payload keeps the
		// type's default.
		val req = PluginStoreGetKeysRequest(
			plugin_id = pluginId,
			store = store,
			get_keys = getKeys.map { StoreKeys(key = it) },
		)
		socketService.send(
			event = PluginsSocketEvent.STORE_GET_KEYS.id,
			payload = PluginStoreGetKeysRequest.ADAPTER.encode(req),
			messageId = messageId,
		)
	}

	override suspend fun storeDeleteKeys(
		pluginId: String,
		store: String,
		deleteKeys: List<String>,
		messageId: String?,
	) {
		// Built the same way as storeGetKeys, with each key wrapped alone in a StoreKeys.
		val req = PluginStoreDeleteKeysRequest(
			plugin_id = pluginId,
			store = store,
			delete_keys = deleteKeys.map { StoreKeys(key = it) },
		)
		socketService.send(
			event = PluginsSocketEvent.STORE_DELETE_KEYS.id,
			payload = PluginStoreDeleteKeysRequest.ADAPTER.encode(req),
			messageId = messageId,
		)
	}

	/**
	 * Names the whole store instead of single keys.
	 */
	override suspend fun deleteStore(pluginId: String, store: String, messageId: String?) {
		val req = PluginStoreDeleteRequest(plugin_id = pluginId, store = store)
		socketService.send(
			event = PluginsSocketEvent.STORE_DELETE.id,
			payload = PluginStoreDeleteRequest.ADAPTER.encode(req),
			messageId = messageId,
		)
	}

	/**
	 * Cold flow: nothing is subscribed until collection starts, and flowOn runs the producer
	 * block, including the subscribe calls, on Dispatchers.Default.
	 */
	override fun listenToPluginSocketMessages(): Flow<PluginSocketMessage> =
		callbackFlow {
			// The listener forwards every plugin socket event to handleSocketServiceEvent with this producer scope
			val listener = DefaultPluginsSocketHandlerListenToPluginSocketMessagesSocketServiceEventListenerClosure1x1(this@DefaultPluginsSocketHandler, this)
			// Registration happens before suspending in awaitClose, so events that arrive while
			// the flow is active reach the channel.
			subscribeToPluginsSocketServiceEvents(listener)

			// Runs when the collector cancels or the channel closes, and removes the same listener
			// instance that was registered.
			awaitClose {
				unsubscribeToPluginsSocketServiceEvents(listener)
			}
		}.flowOn(Dispatchers.Default)

	/**
	 * To add an incoming event, make three matching edits: a subscribe line here, an unsubscribe
	 * line below and a branch in handleSocketServiceEvent. If the two lists differ, a listener
	 * stays registered after collection ends.
	 */
	private fun subscribeToPluginsSocketServiceEvents(listener: SocketServiceEventListener) {
		socketService.subscribe(PluginsSocketEvent.ADD_PLUGIN.id, listener)
		socketService.subscribe(PluginsSocketEvent.ENABLE_PLUGIN_FOR_PEERS.id, listener)
		socketService.subscribe(PluginsSocketEvent.ENABLE_PLUGIN_FOR_ROOM.id, listener)
		socketService.subscribe(PluginsSocketEvent.REMOVE_PLUGIN.id, listener)
		socketService.subscribe(PluginsSocketEvent.DISABLE_PLUGIN_FOR_PEERS.id, listener)
		socketService.subscribe(PluginsSocketEvent.DISABLE_PLUGIN_FOR_ROOM.id, listener)
		socketService.subscribe(PluginsSocketEvent.CUSTOM_PLUGIN_EVENT_TO_PEERS.id, listener)
		socketService.subscribe(PluginsSocketEvent.CUSTOM_PLUGIN_EVENT_TO_ROOM.id, listener)
		socketService.subscribe(PluginsSocketEvent.STORE_INSERT_KEYS.id, listener)
		socketService.subscribe(PluginsSocketEvent.STORE_GET_KEYS.id, listener)
		socketService.subscribe(PluginsSocketEvent.STORE_DELETE_KEYS.id, listener)
		socketService.subscribe(PluginsSocketEvent.STORE_DELETE.id, listener)
	}

	private fun unsubscribeToPluginsSocketServiceEvents(listener: SocketServiceEventListener) {
		socketService.unsubscribe(PluginsSocketEvent.ADD_PLUGIN.id, listener)
		socketService.unsubscribe(PluginsSocketEvent.ENABLE_PLUGIN_FOR_PEERS.id, listener)
		socketService.unsubscribe(PluginsSocketEvent.ENABLE_PLUGIN_FOR_ROOM.id, listener)
		socketService.unsubscribe(PluginsSocketEvent.REMOVE_PLUGIN.id, listener)
		socketService.unsubscribe(PluginsSocketEvent.DISABLE_PLUGIN_FOR_PEERS.id, listener)
		socketService.unsubscribe(PluginsSocketEvent.DISABLE_PLUGIN_FOR_ROOM.id, listener)
		socketService.unsubscribe(PluginsSocketEvent.CUSTOM_PLUGIN_EVENT_TO_PEERS.id, listener)
		socketService.unsubscribe(PluginsSocketEvent.CUSTOM_PLUGIN_EVENT_TO_ROOM.id, listener)
		socketService.unsubscribe(PluginsSocketEvent.STORE_INSERT_KEYS.id, listener)
		socketService.unsubscribe(PluginsSocketEvent.STORE_GET_KEYS.id, listener)
		socketService.unsubscribe(PluginsSocketEvent.STORE_DELETE_KEYS.id, listener)
		socketService.unsubscribe(PluginsSocketEvent.STORE_DELETE.id, listener)
	}

	/**
	 * Decodes one incoming event and sends the matching PluginSocketMessage. trySend does not
	 * suspend, so this plain function can run from the listener callback; its result is not
	 * checked.
	 */
	internal fun handleSocketServiceEvent(
		event: Int,
		id: String,
		payload: ByteArray?,
		socketMessagesFlow: ProducerScope<in PluginSocketMessage>,
	) {
		// An id with no branch is ignored. In every branch, payload ?: return exits the whole
		// function, so a null payload drops the event without logging. Decode and JSON errors are
		// caught per branch and only logged, which keeps one malformed frame from ending the flow.
		when (event) {
			// Ignores id; the plugin and the peer that enabled it both come from the payload.
			PluginsSocketEvent.ADD_PLUGIN.id -> {
				try {
					val enablePluginResponse = EnablePluginResponse.ADAPTER.decode(
						payload ?: return,
					)
					socketMessagesFlow.trySend(
						PluginSocketMessage.AddPlugin(
							pluginId = enablePluginResponse.plugin_id,
							enabledBy = enablePluginResponse.enabled_by,
						),
					)
				} catch (e: Exception) {
					RtkLogger.error("DefaultPluginsSocketHandler: Failed to parse ADD_PLUGIN message", e)
				}
			}

			// In this branch and the later ones except REMOVE_PLUGIN, the id argument is passed on
			// as peerId.
			PluginsSocketEvent.ENABLE_PLUGIN_FOR_PEERS.id -> {
				try {
					val enablePluginResponse = EnablePluginResponse.ADAPTER.decode(
						payload ?: return,
					)
					socketMessagesFlow.trySend(
						PluginSocketMessage.EnablePluginForPeers(
							peerId = id,
							pluginId = enablePluginResponse.plugin_id,
							enabledBy = enablePluginResponse.enabled_by,
						),
					)
				} catch (e: Exception) {
					RtkLogger.error("DefaultPluginsSocketHandler: Failed to parse ENABLE_PLUGIN_FOR_PEERS message", e)
				}
			}

			PluginsSocketEvent.ENABLE_PLUGIN_FOR_ROOM.id -> {
				try {
					val enablePluginResponse = EnablePluginResponse.ADAPTER.decode(
						payload ?: return,
					)
					socketMessagesFlow.trySend(
						PluginSocketMessage.EnablePluginForRoom(
							peerId = id,
							pluginId = enablePluginResponse.plugin_id,
							enabledBy = enablePluginResponse.enabled_by,
						),
					)
				} catch (e: Exception) {
					RtkLogger.error("DefaultPluginsSocketHandler: Failed to parse ENABLE_PLUGIN_FOR_ROOM message", e)
				}
			}

			// Decodes DisablePluginResponse and, like ADD_PLUGIN, ignores id.
			PluginsSocketEvent.REMOVE_PLUGIN.id -> {
				try {
					val disablePluginResponse = DisablePluginResponse.ADAPTER.decode(
						payload ?: return,
					)
					socketMessagesFlow.trySend(
						PluginSocketMessage.RemovePlugin(
							pluginId = disablePluginResponse.plugin_id,
							enabledBy = disablePluginResponse.disabled_by,
						),
					)
				} catch (e: Exception) {
					RtkLogger.error("DefaultPluginsSocketHandler: Failed to parse REMOVE_PLUGIN message", e)
				}
			}

			PluginsSocketEvent.DISABLE_PLUGIN_FOR_PEERS.id -> {
				try {
					val disablePluginResponse = DisablePluginResponse.ADAPTER.decode(
						payload ?: return,
					)
					socketMessagesFlow.trySend(
						PluginSocketMessage.DisablePluginForPeers(
							peerId = id,
							pluginId = disablePluginResponse.plugin_id,
							disabledBy = disablePluginResponse.disabled_by,
						),
					)
				} catch (e: Exception) {
					RtkLogger.error("DefaultPluginsSocketHandler: Failed to parse DISABLE_PLUGIN_FOR_PEERS message", e)
				}
			}

			PluginsSocketEvent.DISABLE_PLUGIN_FOR_ROOM.id -> {
				try {
					val disablePluginResponse = DisablePluginResponse.ADAPTER.decode(
						payload ?: return,
					)
					socketMessagesFlow.trySend(
						PluginSocketMessage.DisablePluginForRoom(
							peerId = id,
							pluginId = disablePluginResponse.plugin_id,
							disabledBy = disablePluginResponse.disabled_by,
						),
					)
				} catch (e: Exception) {
					RtkLogger.error("DefaultPluginsSocketHandler: Failed to parse DISABLE_PLUGIN_FOR_ROOM message", e)
				}
			}

			// plugin_data is parsed back into a JsonElement. Malformed JSON throws into the catch,
			// which drops the whole message rather than sending partial data.
			PluginsSocketEvent.CUSTOM_PLUGIN_EVENT_TO_PEERS.id -> {
				try {
					val pluginEventResponse = PluginEventResponse.ADAPTER.decode(
						payload ?: return,
					)
					socketMessagesFlow.trySend(
						PluginSocketMessage.CustomPluginEventToPeers(
							peerId = id,
							pluginId = pluginEventResponse.plugin_id,
							pluginData = json.decodeFromByteString(pluginEventResponse.plugin_data),
						),
					)
				} catch (e: Exception) {
					RtkLogger.error("DefaultPluginsSocketHandler: Failed to parse CUSTOM_PLUGIN_EVENT_TO_PEERS message", e)
				}
			}

			PluginsSocketEvent.CUSTOM_PLUGIN_EVENT_TO_ROOM.id -> {
				try {
					val pluginEventResponse = PluginEventResponse.ADAPTER.decode(
						payload ?: return,
					)
					socketMessagesFlow.trySend(
						PluginSocketMessage.CustomPluginEventToRoom(
							peerId = id,
							pluginId = pluginEventResponse.plugin_id,
							pluginData = json.decodeFromByteString(pluginEventResponse.plugin_data),
						),
					)
				} catch (e: Exception) {
					RtkLogger.error("DefaultPluginsSocketHandler: Failed to parse CUSTOM_PLUGIN_EVENT_TO_ROOM message", e)
				}
			}

			// The three key-level store branches share toPluginStore, where a bad item payload is
			// replaced instead of failing the message.
			PluginsSocketEvent.STORE_INSERT_KEYS.id -> {
				try {
					val pluginStoreResponse = PluginStoreResponse.ADAPTER.decode(
						payload ?: return,
					)
					socketMessagesFlow.trySend(
						PluginSocketMessage.StoreInsertKeys(
							peerId = id,
							store = pluginStoreResponse.toPluginStore(json = json),
						),
					)
				} catch (e: Exception) {
					RtkLogger.error("DefaultPluginsSocketHandler: Failed to parse STORE_INSERT_KEYS message", e)
				}
			}

			PluginsSocketEvent.STORE_GET_KEYS.id -> {
				try {
					val pluginStoreResponse = PluginStoreResponse.ADAPTER.decode(
						payload ?: return,
					)
					socketMessagesFlow.trySend(
						PluginSocketMessage.StoreGetKeys(
							peerId = id,
							store = pluginStoreResponse.toPluginStore(json = json),
						),
					)
				} catch (e: Exception) {
					RtkLogger.error("DefaultPluginsSocketHandler: Failed to parse STORE_GET_KEYS message", e)
				}
			}

			PluginsSocketEvent.STORE_DELETE_KEYS.id -> {
				try {
					val pluginStoreResponse = PluginStoreResponse.ADAPTER.decode(
						payload ?: return,
					)
					socketMessagesFlow.trySend(
						PluginSocketMessage.StoreDeleteKeys(
							peerId = id,
							store = pluginStoreResponse.toPluginStore(json = json),
						),
					)
				} catch (e: Exception) {
					RtkLogger.error("DefaultPluginsSocketHandler: Failed to parse STORE_DELETE_KEYS message", e)
				}
			}

			// Decodes the same response type as the other store branches but sends only the plugin
			// and store names, with no items.
			PluginsSocketEvent.STORE_DELETE.id -> {
				try {
					val pluginStoreResponse = PluginStoreResponse.ADAPTER.decode(
						payload ?: return,
					)
					socketMessagesFlow.trySend(
						PluginSocketMessage.StoreDelete(
							peerId = id,
							pluginId = pluginStoreResponse.plugin_id,
							storeName = pluginStoreResponse.store_name,
						),
					)
				} catch (e: Exception) {
					RtkLogger.error("DefaultPluginsSocketHandler: Failed to parse STORE_DELETE message", e)
				}
			}
		}
	}

	companion object {
		/**
		 * Reverse of decodeFromByteString: JSON text, then UTF-8 bytes.
		 */
		private fun Json.encodeToByteString(jsonElement: JsonElement): ByteString {
			return encodeToString(jsonElement).encodeUtf8()
		}

		/**
		 * Reads the bytes as UTF-8 text and parses it; text that is not valid JSON throws, for the
		 * caller to handle.
		 */
		private fun Json.decodeFromByteString(byteString: ByteString): JsonElement {
			return parseToJsonElement(byteString.utf8())
		}

		/**
		 * Maps store_items in order, copying timestamp, peer id and key directly; only the payload
		 * decode can fail.
		 */
		private fun PluginStoreResponse.toPluginStore(json: Json): PluginStore {
			return PluginStore(
				pluginId = this.plugin_id,
				storeName = this.store_name,
				storeItems = this.store_items.map { item ->
					PluginStore.PluginStoreItem(
						timestamp = item.timestamp,
						peerId = item.peer_id,
						storeKey = item.store_key,
						payload = try {
							// Failure is handled per item, so one bad payload among three items
							// still yields a store with three items.
							json.decodeFromByteString(item.payload)
						} catch (exception: Exception) {
							RtkLogger.error("DefaultPluginsSocketHandler: Failed to decode plugin store item payload", exception)
							// The replacement is an empty JSON object, so a payload that failed to
							// parse looks like {} to consumers.
							JsonObject(
								content = emptyMap(),
							)
						},
					)
				},
			)
		}
	}
}
