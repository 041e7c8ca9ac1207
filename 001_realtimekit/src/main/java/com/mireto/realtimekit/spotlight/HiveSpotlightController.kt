/*
 * Relays spotlight state between room members over the socket service. Incoming room broadcasts of
 * type spotlight are decoded and passed to the base class's handleSpotlightAssertion, which
 * updates spotlitActiveTab. Outgoing spotlights are sent as JSON through the room node controller.
 * Subscriptions are made in init, so init must run before any events are handled, and the
 * peer-joined subscription depends on the spotlight permission read at that moment. When a peer
 * joins and the current spotlit tab was asserted by this user, the tab is re-sent to that peer
 * alone.
 */
package com.mireto.realtimekit.spotlight

import com.mireto.realtimekit.media.IRoomNodeController
import com.mireto.realtimekit.media.MediaRoomController
import com.mireto.realtimekit.network.BaseApiService
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.self.SelfController
import com.mireto.realtimekit.socket.socketservice.MediaSocketEvent
import com.mireto.realtimekit.socket.socketservice.MediaSocketEventIdProvider
import com.mireto.realtimekit.socket.socketservice.RoomSocketEvent
import com.mireto.realtimekit.socket.socketservice.SocketServiceEventListener
import com.mireto.realtimekit.socket.socketservice.SockratesSocketService
import com.mireto.realtimekit.utils.JsonUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import media.edge.PeerJoinBroadcastResponse
import socket.room.BroadcastMessage

internal class HiveSpotlightController(
    private val eventIdProvider: MediaSocketEventIdProvider,
    selfController: SelfController,
    scope: CoroutineScope,
    private val sockratesSocketService: SockratesSocketService,
    private val roomNodeController: IRoomNodeController,
) :
    SpotlightController(
        selfController = selfController,
        scope = scope,
    ) {
    // Hands every subscribed socket event over to handleSocketEvent on the controller's scope
    private val socketEventListener =
        object : SocketServiceEventListener {
            // Launching on the controller's scope lets the suspend handler run from this
            // non-suspending callback. Events with a null payload are dropped, and eventId is not
            // used.
            override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                scope.launch {
                    payload?.let { handleSocketEvent(event, it) }
                }
            }
        }

    override fun init() {
        super.init()
        // The permission is read only once, here, so a later change to canSpotLight neither adds
        // nor removes the peer-joined subscription.
        setUpActiveTabSocketListeners(selfCanSpotLight)
    }

    private fun setUpActiveTabSocketListeners(selfCanSpotLight: Boolean) {
        // All users have to listen to these events
        sockratesSocketService.subscribe(
            RoomSocketEvent.BROADCAST_MESSAGE.id,
            socketEventListener,
        )
        sockratesSocketService.subscribe(
            RoomSocketEvent.BROADCAST_TO_PEERS.id,
            socketEventListener,
        )

        // Only participants who can spotlight have to listen to these events
        if (selfCanSpotLight) {
            // This id comes from eventIdProvider rather than a fixed enum id, and
            // handleSocketEvent resolves it through the provider in the same way.
            sockratesSocketService.subscribe(
                eventIdProvider.getId(MediaSocketEvent.PEER_JOINED_BROADCAST),
                socketEventListener,
            )
        }
    }

    /**
     * Sends {"userId": own user id, "currentTab": {"id": id, "type": "screenshare" or "plugin"}}
     * to the whole room. The cast throws if roomNodeController is not a MediaRoomController, and
     * the base wrapper catches and logs that.
     */
    override suspend fun spotlightActiveTabInternal(id: String, tabType: ActiveTabType) {
        val data =
            buildJsonObject {
                put("userId", selfParticipant.userId)
                put("currentTab", getCurrentTabJsonObject(id, tabType))
            }
        (roomNodeController as MediaRoomController).broadcastMessage(MESSAGE_TYPE_SPOTLIGHT, data)
    }

    internal suspend fun handleSocketEvent(event: Int, payload: ByteArray) {
        when (event) {
            RoomSocketEvent.BROADCAST_MESSAGE.id, RoomSocketEvent.BROADCAST_TO_PEERS.id -> {
                handleSpotlightBroadcastMessage(payload)
            }

            // This branch value is computed on every call. Because when takes the first match,
            // this branch runs only if the id differs from both broadcast ids.
            eventIdProvider.getId(MediaSocketEvent.PEER_JOINED_BROADCAST) -> {
                handlePeerJoinedBroadcast(payload)
            }
        }
    }

    private fun handleSpotlightBroadcastMessage(payload: ByteArray) {
        val message =
            try {
                // An undecodable payload is dropped silently, unlike invalid JSON further down,
                // which is logged.
                BroadcastMessage.ADAPTER.decode(payload)
            } catch (e: Exception) {
                return
            }
        // Both broadcast event kinds can carry other message types, and only type "spotlight" is
        // processed further.
        if (message.type != MESSAGE_TYPE_SPOTLIGHT) return
        val spotlightAssertionJsonObject =
            try {
                with(JsonUtils) { BaseApiService.json.decodeFromByteString(message.payload) }
                    .jsonObject
            } catch (e: Exception) {
                RtkLogger.warn(
                    "SpotlightController::invalid spotlight assertion received",
                    mapOf("room_message" to message.toString()),
                    e,
                )
                return
            }
        handleSpotlightAssertion(spotlightAssertionJsonObject)
    }

    private suspend fun handlePeerJoinedBroadcast(payload: ByteArray) {
        // Joins are ignored until this client has itself joined the socket room.
        if (!selfController.self.socketJoined) return
        val participant =
            try {
                PeerJoinBroadcastResponse.ADAPTER.decode(payload).participant ?: return
            } catch (e: Exception) {
                return
            }
        val spotlitActiveTab = spotlitActiveTab.value ?: return
        // The tab is re-sent only when this user asserted it and the newcomer is another peer. For
        // example, if own userId u1 spotlit tab t9 and peer p2 joins, t9 goes to p2; if the
        // joining peer id is our own, nothing is sent.
        val shouldBroadcastSpotlitActiveTab =
            participant.peer_id != selfParticipant.id &&
                spotlitActiveTab.userId == selfParticipant.userId

        if (shouldBroadcastSpotlitActiveTab) {
            spotlightActiveTabToPeer(
                tabId = spotlitActiveTab.id,
                tabType = spotlitActiveTab.type,
                peerId = participant.peer_id,
            )
        }
    }

    /**
     * Uses the same payload as spotlightActiveTabInternal, but addresses it to a one-element list
     * holding only peerId.
     */
    override suspend fun spotlightActiveTabToPeerInternal(
        peerId: String,
        tabId: String,
        tabType: ActiveTabType,
    ) {
        val data =
            buildJsonObject {
                put("userId", selfParticipant.userId)
                put("currentTab", getCurrentTabJsonObject(tabId, tabType))
            }
        (roomNodeController as MediaRoomController).broadcastMessageToPeers(
            MESSAGE_TYPE_SPOTLIGHT,
            listOf(peerId),
            data,
        )
    }
}
