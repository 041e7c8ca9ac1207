/*
 * Connects plugin features to a socket service in both directions. For outgoing calls, each method
 * wraps its arguments in a protobuf request, encodes any JSON plugin data as UTF-8 bytes, and
 * sends it under a plugin event id. All of these calls are fire-and-forget except
 * getActivePlugins, which waits for a reply. For incoming traffic, listenToPluginSocketMessages
 * registers one listener on twelve plugin event ids for as long as a collector is active.
 * handleSocketServiceEvent decodes payloads for those same twelve ids and pushes typed
 * PluginSocketMessage values into a ProducerScope. The companion helpers handle the JSON-to-bytes
 * conversion and the mapping of store responses, so both directions share one encoding.
 */
package com.mireto.realtimekit.plugins.socketservice

import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.socket.socketservice.SocketService
import com.mireto.realtimekit.socket.socketservice.SocketServiceEventListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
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
 * Default plugins socket handler. Subscribes to protobuf binary plugin events on the socket service.
 */
internal class DefaultPluginsSocketHandler(
  private val socketService: SocketService,
  private val json: Json,
) : PluginsSocketHandler {

  /**
   * Sends without a messageId, unlike most other outgoing calls here; the staggered flag travels
   * inside the request and is not interpreted on this side.
   */
  override suspend fun addPlugin(pluginId: String, staggered: Boolean) {
    val request = AddPluginRequest(plugin_id = pluginId, staggered = staggered)
    socketService.send(
      PluginsSocketEvent.ADD_PLUGIN.id,
      payload = AddPluginRequest.ADAPTER.encode(request),
    )
  }

  /**
   * Carries only the plugin id; success or failure is not observed here, because send returns
   * nothing this method inspects.
   */
  override suspend fun removePlugin(pluginId: String) {
    val request = RemovePluginRequest(plugin_id = pluginId)
    socketService.send(
      PluginsSocketEvent.REMOVE_PLUGIN.id,
      payload = RemovePluginRequest.ADAPTER.encode(request),
    )
  }

  /**
   * The only round-trip call in this class. A null reply becomes an empty list, and any exception
   * from the request or the decode is wrapped, logged and rethrown, so callers see one fixed
   * message whatever went wrong.
   */
  override suspend fun getActivePlugins() = try {
    // GET_PLUGINS is sent with a null payload, so the server gets the event id alone with no
    // request body.
    val response: ByteArray? = socketService.request(PluginsSocketEvent.GET_PLUGINS.id, null)
    if (response != null) {
      val enablePluginsResponse = EnablePluginsResponse.ADAPTER.decode(response)
      // Keeps only plugin_id and enabled_by from each decoded entry, in the server's order;
      // duplicates are not removed.
      enablePluginsResponse.plugins.map { p ->
        PluginsSocketHandler.ActivePlugin(
          id = p.plugin_id,
          enabledBy = p.enabled_by,
        )
      }
    } else {
      emptyList()
    }
  } catch (ex: Exception) {
    // The original exception is attached as suppressed rather than as the cause, so code that
    // walks getCause on the thrown exception will not reach it.
    val exception = Exception("Failed to get active plugins from server")
    exception.addSuppressed(ex)
    // The message is the literal string set just above, so the non-null assertion cannot throw
    // here; the original exception is what gets logged with it.
    RtkLogger.error(exception.message!!, ex)
    throw exception
  }

  override suspend fun sendCustomPluginEventToRoom(
    pluginId: String,
    data: JsonElement,
    messageId: String?,
  ) {
    // The JSON element becomes compact text and then UTF-8 bytes through the companion helper;
    // with a non-pretty Json, {"a":1} becomes 7 bytes in plugin_data.
    val request = PluginEventToRoomRequest(
      plugin_id = pluginId,
      plugin_data = json.encodeToByteString(data),
    )
    // messageId is forwarded unchanged, null included, so any correlation with a later reply
    // depends on what the caller supplied.
    socketService.send(
      PluginsSocketEvent.CUSTOM_PLUGIN_EVENT_TO_ROOM.id,
      payload = PluginEventToRoomRequest.ADAPTER.encode(request),
      messageId = messageId,
    )
  }

  override suspend fun sendCustomPluginEventToPeers(
    pluginId: String,
    peerIds: List<String>,
    data: JsonElement,
    messageId: String?,
  ) {
    // The peer list is copied into the request as given; an empty or duplicate list is not checked
    // here and reaches the socket as-is.
    val request = PluginEventToPeersRequest(
      plugin_id = pluginId,
      peer_ids = peerIds,
      plugin_data = json.encodeToByteString(data),
    )
    // Same event shape as the room variant, except that it uses the peers event id and carries the
    // peer_ids field.
    socketService.send(
      PluginsSocketEvent.CUSTOM_PLUGIN_EVENT_TO_PEERS.id,
      payload = PluginEventToPeersRequest.ADAPTER.encode(request),
      messageId = messageId,
    )
  }

  /**
   * The request holds only the plugin id; the room scope comes from the event id, not from a
   * field.
   */
  override suspend fun enablePluginForRoom(pluginId: String, messageId: String?) {
    val request = EnablePluginForRoomRequest(plugin_id = pluginId)
    socketService.send(
      PluginsSocketEvent.ENABLE_PLUGIN_FOR_ROOM.id,
      payload = EnablePluginForRoomRequest.ADAPTER.encode(request),
      messageId = messageId,
    )
  }

  /**
   * Mirrors enablePluginForRoom, differing only in the event id and request type, so the two must
   * be kept in step if the protocol changes.
   */
  override suspend fun disablePluginForRoom(pluginId: String, messageId: String?) {
    val request = DisablePluginForRoomRequest(plugin_id = pluginId)
    socketService.send(
      PluginsSocketEvent.DISABLE_PLUGIN_FOR_ROOM.id,
      payload = DisablePluginForRoomRequest.ADAPTER.encode(request),
      messageId = messageId,
    )
  }

  override suspend fun enablePluginForPeers(
    pluginId: String,
    peerIds: List<String>,
    messageId: String?,
  ) {
    // Targets specific peers by id; the same list shape is used by disablePluginForPeers below.
    val request = EnablePluginForPeersRequest(plugin_id = pluginId, peer_ids = peerIds)
    socketService.send(
      PluginsSocketEvent.ENABLE_PLUGIN_FOR_PEERS.id,
      payload = EnablePluginForPeersRequest.ADAPTER.encode(request),
      messageId = messageId,
    )
  }

  override suspend fun disablePluginForPeers(
    pluginId: String,
    peerIds: List<String>,
    messageId: String?,
  ) {
    // Same payload layout as enablePluginForPeers, sent under the disable event id.
    val request = DisablePluginForPeersRequest(plugin_id = pluginId, peer_ids = peerIds)
    socketService.send(
      PluginsSocketEvent.DISABLE_PLUGIN_FOR_PEERS.id,
      payload = DisablePluginForPeersRequest.ADAPTER.encode(request),
      messageId = messageId,
    )
  }

  override suspend fun storeInsertKeys(
    pluginId: String,
    store: String,
    insertKeys: List<PluginsSocketHandler.PluginStoreKeyEntry>,
    messageId: String?,
  ) {
    // Each entry becomes a StoreKeys whose payload is JSON-encoded bytes; a null payload stays
    // null, so that key is sent without a value.
    val protoKeys = insertKeys.map { entry ->
      StoreKeys(
        key = entry.key,
        payload = entry.payload?.let { json.encodeToByteString(it) },
      )
    }
    // The store name and item order are taken as given; inserting the same key twice in one call
    // sends both entries.
    val request = PluginStoreInsertKeysRequest(
      plugin_id = pluginId,
      store_name = store,
      store_items = protoKeys,
    )
    socketService.send(
      PluginsSocketEvent.STORE_INSERT_KEYS.id,
      payload = PluginStoreInsertKeysRequest.ADAPTER.encode(request),
      messageId = messageId,
    )
  }

  override suspend fun storeGetKeys(
    pluginId: String,
    store: String,
    getKeys: List<String>,
    messageId: String?,
  ) {
    // Get requests carry keys only, with no payload, because the values are expected back through
    // the STORE_GET_KEYS event handled below.
    val protoKeys = getKeys.map { key ->
      StoreKeys(
        key = key,
      )
    }
    // Shares PluginStoreGetKeysRequest's plugin and store fields with the insert and delete
    // requests; only the request type and event id differ.
    val request = PluginStoreGetKeysRequest(
      plugin_id = pluginId,
      store_name = store,
      store_items = protoKeys,
    )
    socketService.send(
      PluginsSocketEvent.STORE_GET_KEYS.id,
      payload = PluginStoreGetKeysRequest.ADAPTER.encode(request),
      messageId = messageId,
    )
  }

  override suspend fun storeDeleteKeys(
    pluginId: String,
    store: String,
    deleteKeys: List<String>,
    messageId: String?,
  ) {
    // Delete requests, like get requests, carry keys only; an empty list still produces a request
    // with no items.
    val protoKeys = deleteKeys.map { key ->
      StoreKeys(
        key = key,
      )
    }
    // Results, if any, arrive as a STORE_DELETE_KEYS event on the listener side rather than as a
    // return value.
    val request = PluginStoreDeleteKeysRequest(
      plugin_id = pluginId,
      store_name = store,
      store_items = protoKeys,
    )
    socketService.send(
      PluginsSocketEvent.STORE_DELETE_KEYS.id,
      payload = PluginStoreDeleteKeysRequest.ADAPTER.encode(request),
      messageId = messageId,
    )
  }

  override suspend fun deleteStore(pluginId: String, store: String, messageId: String?) {
    // Removes the whole named store. The payload is passed positionally here, while the other
    // calls name it.
    val request = PluginStoreDeleteRequest(plugin_id = pluginId, store_name = store)
    socketService.send(
      PluginsSocketEvent.STORE_DELETE.id,
      PluginStoreDeleteRequest.ADAPTER.encode(request),
      messageId = messageId,
    )
  }

  /**
   * A cold flow: each collection builds a fresh listener bound to this handler and to that
   * collection's producer scope, so two collectors register two separate listeners.
   */
  override fun listenToPluginSocketMessages(): Flow<PluginSocketMessage> = callbackFlow {
    val pluginsSocketServiceEventListener =
      DefaultPluginsSocketHandlerListenToPluginSocketMessagesSocketServiceEventListenerClosure1x1(
        this@DefaultPluginsSocketHandler,
        this,
      )
    // Registration happens at collection start, before suspending, so events that arrive before
    // the first collection are not delivered to this flow.
    subscribeToPluginsSocketServiceEvents(pluginsSocketServiceEventListener)
    awaitClose {
      // awaitClose runs this when the collector cancels or the channel closes; passing the same
      // listener object undoes exactly the registrations made above.
      unsubscribeToPluginsSocketServiceEvents(pluginsSocketServiceEventListener)
    }
  }.flowOn(Dispatchers.Default)

  /**
   * The id list here must match the one in unsubscribeToPluginsSocketServiceEvents, or an id left
   * out there stays registered after the flow ends.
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

  /**
   * Unregisters the same twelve ids in the same order they were subscribed.
   */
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
   * Dispatches by event id. Ids not listed fall through the when without an effect. A null payload
   * returns silently through the elvis return, and a decode failure is logged and the message
   * dropped. trySend does not suspend, so if the channel is closed or full, the message is lost
   * without notice.
   */
  internal fun handleSocketServiceEvent(
    event: Int,
    id: String,
    payload: ByteArray?,
    socketMessagesFlow: ProducerScope<PluginSocketMessage>,
  ) {
    when (event) {
      // ADD_PLUGIN messages ignore the id argument and report only the plugin and who enabled it.
      PluginsSocketEvent.ADD_PLUGIN.id -> {
        try {
          val res = EnablePluginResponse.ADAPTER.decode(payload ?: return)
          socketMessagesFlow.trySend(
            PluginSocketMessage.AddPlugin(
              pluginId = res.plugin_id,
              enabledBy = res.enabled_by,
            ),
          )
        } catch (e: Exception) {
          RtkLogger.error(
            "DefaultPluginsSocketHandler: Failed to parse ADD_PLUGIN message",
            e,
          )
        }
      }

      // Here the incoming id is stored as peerId, alongside the decoded plugin id and enabler.
      PluginsSocketEvent.ENABLE_PLUGIN_FOR_PEERS.id -> {
        try {
          val res = EnablePluginResponse.ADAPTER.decode(payload ?: return)
          socketMessagesFlow.trySend(
            PluginSocketMessage.EnablePluginForPeers(
              peerId = id,
              pluginId = res.plugin_id,
              enabledBy = res.enabled_by,
            ),
          )
        } catch (e: Exception) {
          RtkLogger.error(
            "DefaultPluginsSocketHandler: Failed to parse ENABLE_PLUGIN_FOR_PEERS message",
            e,
          )
        }
      }

      // Decoded with the same EnablePluginResponse as the peers case; only the emitted message
      // type differs.
      PluginsSocketEvent.ENABLE_PLUGIN_FOR_ROOM.id -> {
        try {
          val res = EnablePluginResponse.ADAPTER.decode(payload ?: return)
          socketMessagesFlow.trySend(
            PluginSocketMessage.EnablePluginForRoom(
              peerId = id,
              pluginId = res.plugin_id,
              enabledBy = res.enabled_by,
            ),
          )
        } catch (e: Exception) {
          RtkLogger.error(
            "DefaultPluginsSocketHandler: Failed to parse ENABLE_PLUGIN_FOR_ROOM message",
            e,
          )
        }
      }

      // Removal and both disable cases decode DisablePluginResponse and report disabledBy instead
      // of enabledBy.
      PluginsSocketEvent.REMOVE_PLUGIN.id -> {
        try {
          val res = DisablePluginResponse.ADAPTER.decode(payload ?: return)
          socketMessagesFlow.trySend(
            PluginSocketMessage.RemovePlugin(
              pluginId = res.plugin_id,
              disabledBy = res.disabled_by,
            ),
          )
        } catch (e: Exception) {
          RtkLogger.error(
            "DefaultPluginsSocketHandler: Failed to parse REMOVE_PLUGIN message",
            e,
          )
        }
      }

      // The sender id becomes peerId, matching the enable-for-peers case.
      PluginsSocketEvent.DISABLE_PLUGIN_FOR_PEERS.id -> {
        try {
          val res = DisablePluginResponse.ADAPTER.decode(payload ?: return)
          socketMessagesFlow.trySend(
            PluginSocketMessage.DisablePluginForPeers(
              peerId = id,
              pluginId = res.plugin_id,
              disabledBy = res.disabled_by,
            ),
          )
        } catch (e: Exception) {
          RtkLogger.error(
            "DefaultPluginsSocketHandler: Failed to parse DISABLE_PLUGIN_FOR_PEERS message",
            e,
          )
        }
      }

      // Same decode as the peers case, emitted as the room variant.
      PluginsSocketEvent.DISABLE_PLUGIN_FOR_ROOM.id -> {
        try {
          val res = DisablePluginResponse.ADAPTER.decode(payload ?: return)
          socketMessagesFlow.trySend(
            PluginSocketMessage.DisablePluginForRoom(
              peerId = id,
              pluginId = res.plugin_id,
              disabledBy = res.disabled_by,
            ),
          )
        } catch (e: Exception) {
          RtkLogger.error(
            "DefaultPluginsSocketHandler: Failed to parse DISABLE_PLUGIN_FOR_ROOM message",
            e,
          )
        }
      }

      // plugin_data is parsed back into JSON. Invalid UTF-8 JSON throws inside the try, so the
      // whole event is logged and dropped.
      PluginsSocketEvent.CUSTOM_PLUGIN_EVENT_TO_PEERS.id -> {
        try {
          val res = PluginEventResponse.ADAPTER.decode(payload ?: return)
          socketMessagesFlow.trySend(
            PluginSocketMessage.CustomPluginEventToPeers(
              senderPeerId = id,
              pluginId = res.plugin_id,
              pluginData = json.decodeFromByteString(res.plugin_data),
            ),
          )
        } catch (e: Exception) {
          RtkLogger.error(
            "DefaultPluginsSocketHandler: Failed to parse CUSTOM_PLUGIN_EVENT_TO_PEERS message",
            e,
          )
        }
      }

      // Identical to the peers branch except for the emitted message type.
      PluginsSocketEvent.CUSTOM_PLUGIN_EVENT_TO_ROOM.id -> {
        try {
          val res = PluginEventResponse.ADAPTER.decode(payload ?: return)
          socketMessagesFlow.trySend(
            PluginSocketMessage.CustomPluginEventToRoom(
              senderPeerId = id,
              pluginId = res.plugin_id,
              pluginData = json.decodeFromByteString(res.plugin_data),
            ),
          )
        } catch (e: Exception) {
          RtkLogger.error(
            "DefaultPluginsSocketHandler: Failed to parse CUSTOM_PLUGIN_EVENT_TO_ROOM message",
            e,
          )
        }
      }

      // Store item payloads that fail to parse do not drop this message, because toPluginStore
      // substitutes a fallback per item.
      PluginsSocketEvent.STORE_INSERT_KEYS.id -> {
        try {
          val res = PluginStoreResponse.ADAPTER.decode(payload ?: return)
          socketMessagesFlow.trySend(
            PluginSocketMessage.StoreInsertKeys(
              senderPeerId = id,
              pluginStore = res.toPluginStore(json),
            ),
          )
        } catch (e: Exception) {
          RtkLogger.error(
            "DefaultPluginsSocketHandler: Failed to parse STORE_INSERT_KEYS message",
            e,
          )
        }
      }

      // Same conversion as insert; the message carries whatever items the response contains.
      PluginsSocketEvent.STORE_GET_KEYS.id -> {
        try {
          val res = PluginStoreResponse.ADAPTER.decode(payload ?: return)
          socketMessagesFlow.trySend(
            PluginSocketMessage.StoreGetKeys(
              senderPeerId = id,
              pluginStore = res.toPluginStore(json),
            ),
          )
        } catch (e: Exception) {
          RtkLogger.error(
            "DefaultPluginsSocketHandler: Failed to parse STORE_GET_KEYS message",
            e,
          )
        }
      }

      // Decoded through the same toPluginStore path as the other key-level store events.
      PluginsSocketEvent.STORE_DELETE_KEYS.id -> {
        try {
          val res = PluginStoreResponse.ADAPTER.decode(payload ?: return)
          socketMessagesFlow.trySend(
            PluginSocketMessage.StoreDeleteKeys(
              senderPeerId = id,
              pluginStore = res.toPluginStore(json),
            ),
          )
        } catch (e: Exception) {
          RtkLogger.error(
            "DefaultPluginsSocketHandler: Failed to parse STORE_DELETE_KEYS message",
            e,
          )
        }
      }

      // Only the plugin id and store name are read here; any store_items in the response are
      // ignored.
      PluginsSocketEvent.STORE_DELETE.id -> {
        try {
          val res = PluginStoreResponse.ADAPTER.decode(payload ?: return)
          socketMessagesFlow.trySend(
            PluginSocketMessage.StoreDelete(
              senderPeerId = id,
              pluginId = res.plugin_id,
              storeName = res.store_name,
            ),
          )
        } catch (e: Exception) {
          RtkLogger.error(
            "DefaultPluginsSocketHandler: Failed to parse STORE_DELETE message",
            e,
          )
        }
      }
    }
  }

  companion object {
    /**
     * Encodes the JsonElement to text using this Json's configuration, so options such as pretty
     * printing change the bytes sent.
     */
    private fun Json.encodeToByteString(jsonElement: JsonElement): ByteString {
      val string = encodeToString(jsonElement)
      return string.encodeUtf8()
    }

    /**
     * The inverse of encodeToByteString: bytes are read as UTF-8 and parsed as generic JSON, and
     * malformed text throws to the caller.
     */
    private fun Json.decodeFromByteString(byteString: ByteString): JsonElement {
      val string = byteString.utf8()
      return parseToJsonElement(string)
    }

    /**
     * Item order follows store_items exactly; each item keeps its timestamp, peer id and key
     * unchanged.
     */
    private fun PluginStoreResponse.toPluginStore(json: Json): PluginStore = PluginStore(
      pluginId = plugin_id,
      storeName = store_name,
      storeItems = store_items.map {
        PluginStore.PluginStoreItem(
          timestamp = it.timestamp,
          peerId = it.peer_id,
          key = it.store_key,
          // An undecodable payload falls back to an empty JSON object
          payload = try {
            json.decodeFromByteString(it.payload)
          } catch (ex: Exception) {
            // Catching here keeps one bad item from failing the whole store message in
            // handleSocketServiceEvent; the other items still decode normally.
            RtkLogger.error(
              "DefaultPluginsSocketHandler: Failed to decode plugin store item payload",
              ex,
            )
            JsonObject(emptyMap())
          },
        )
      },
    )
  }
}
