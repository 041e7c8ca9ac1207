/*
 * Carries spotlight state over room sockets. It sends the local participant's spotlit tab as a
 * JSON broadcast message of type "spotlight" and reacts to incoming ones. Init subscribes one
 * shared listener to broadcast and broadcast-to-peers events, and to peer-joined broadcasts when
 * the local participant may spotlight. Every payload is then routed through handleSocketEvent on
 * the coroutine scope. Decoded spotlight messages go to the inherited handleSpotlightAssertion,
 * and a newly joined peer is sent the tab this participant currently spotlights.
 */
package com.mireto.realtimekit.spotlight

import com.mireto.realtimekit.controllers.IControllerContainer
import com.mireto.realtimekit.media.MediaRoomController
import com.mireto.realtimekit.network.BaseApiService
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.socket.socketservice.MediaSocketEvent
import com.mireto.realtimekit.socket.socketservice.MediaSocketEventIdProvider
import com.mireto.realtimekit.socket.socketservice.RoomSocketEvent
import com.mireto.realtimekit.socket.socketservice.SocketServiceEventListener
import com.mireto.realtimekit.utils.JsonUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import media.edge.PeerJoinBroadcastResponse
import socket.room.BroadcastMessage

internal class HiveSpotlightController(
    private val mediaSocketEventIdProvider: MediaSocketEventIdProvider,
    controllerContainer: IControllerContainer,
    scope: CoroutineScope
) : SpotlightController(controllerContainer, scope) {

    /**
     * Shared by every subscription. Events with a null payload are dropped, and each non-null one
     * is handled in a new coroutine on the controller's scope, so the socket callback itself never
     * suspends.
     */
    private val socketEventListener = object : SocketServiceEventListener {
        override fun onEvent(event: Int, eventId: String, payload: ByteArray?) {
            scope.launch {
                payload?.let { payload ->
                    handleSocketEvent(event, payload)
                }
            }
        }
    }

    override fun init() {
        super.init()

        // Reads selfCanSpotLight once, after super.init(), so a later change in that flag does not
        // add or remove the peer-joined subscription.
        setUpActiveTabSocketListeners(selfCanSpotLight)
    }

    private fun setUpActiveTabSocketListeners(selfCanSpotLight: Boolean) {
        controllerContainer.sockratesSocketService.subscribe(
            RoomSocketEvent.BROADCAST_MESSAGE.id,
            socketEventListener
        )
        controllerContainer.sockratesSocketService.subscribe(
            RoomSocketEvent.BROADCAST_TO_PEERS.id,
            socketEventListener
        )

        // Only participants allowed to spotlight answer joining peers, so the peer-joined event is
        // subscribed just in that case.
        if (selfCanSpotLight) {
            mediaSocketEventIdProvider.getId(MediaSocketEvent.PEER_JOINED_BROADCAST)
                .also {
                    controllerContainer.sockratesSocketService.subscribe(
                        it,
                        socketEventListener
                    )
                }
        }
    }

    override suspend fun spotlightActiveTabInternal(id: String, tabType: ActiveTabType) {
        // Payload shape is {"userId": own user id, "currentTab": tab object}, the same shape sent
        // to a single peer further down.
        val payload = buildJsonObject {
            put("userId", selfParticipant.userId)
            put("currentTab", getCurrentTabJsonObject(id, tabType))
        }

        (controllerContainer.roomNodeController as MediaRoomController).broadcastMessage(
            "spotlight",
            payload
        )
    }

    internal suspend fun handleSocketEvent(event: Int, payload: ByteArray) {
        when (event) {
            RoomSocketEvent.BROADCAST_MESSAGE.id,
            RoomSocketEvent.BROADCAST_TO_PEERS.id -> {
                handleSpotlightBroadcastMessage(payload)
            }

            // The peer-joined id is looked up at runtime, so it is a when-branch expression. If it
            // ever equalled one of the room event ids above, the first branch would take the
            // event.
            mediaSocketEventIdProvider.getId(MediaSocketEvent.PEER_JOINED_BROADCAST) -> {
                handlePeerJoinedBroadcast(payload)
            }
        }
    }

    private fun handleSpotlightBroadcastMessage(payload: ByteArray) {
        // A payload that does not decode as a BroadcastMessage is dropped without logging, unlike
        // bad spotlight JSON below, which is logged.
        val roomMessage = try {
            BroadcastMessage
                .ADAPTER
                .decode(payload)
        } catch (e: Exception) {
            return
        }

        // Broadcasts of other types arrive on the same events and are ignored here.
        if (roomMessage.type != "spotlight") return

        val spotlightAssertion = try {
            JsonUtils.decodeFromByteString(
                BaseApiService.json,
                roomMessage.payload
            ).jsonObject
        } catch (e: Exception) {
            RtkLogger.warn(
                "SpotlightController::invalid spotlight assertion received",
                mapOf("room_message" to roomMessage.toString()),
                e
            )
            return
        }

        handleSpotlightAssertion(spotlightAssertion)
    }

    // Sends the tab spotlit by this participant to a peer that has just joined.
    private suspend fun handlePeerJoinedBroadcast(payload: ByteArray) {
        // Nothing is sent until the local participant has joined the room.
        if (!controllerContainer.selfController.self.roomJoined) return

        // A decode failure and a missing participant both end the handling with nothing sent.
        val peerParticipant = try {
            PeerJoinBroadcastResponse.ADAPTER
                .decode(payload)
                .participant
        } catch (e: Exception) {
            return
        } ?: return

        val spotlitActiveTab = spotlitActiveTab.value ?: return

        // A join carrying our own peer id is skipped. A tab spotlit by another user is not resent
        // by us; only our own spotlit tab is.
        val shouldBroadcastSpotlitActiveTab =
            peerParticipant.peer_id != selfParticipant.id &&
                spotlitActiveTab.userId == selfParticipant.userId

        if (shouldBroadcastSpotlitActiveTab) {
            spotlightActiveTabToPeer(
                peerParticipant.peer_id,
                spotlitActiveTab.id,
                spotlitActiveTab.type
            )
        }
    }

    override suspend fun spotlightActiveTabToPeerInternal(
        peerId: String,
        tabId: String,
        tabType: ActiveTabType
    ) {
        // Same payload as spotlightActiveTabInternal, but delivered only to the one peer id in the
        // list.
        val payload = buildJsonObject {
            put("userId", selfParticipant.userId)
            put("currentTab", getCurrentTabJsonObject(tabId, tabType))
        }

        (controllerContainer.roomNodeController as MediaRoomController).broadcastMessageToPeers(
            "spotlight",
            listOf(peerId),
            payload
        )
    }
}
