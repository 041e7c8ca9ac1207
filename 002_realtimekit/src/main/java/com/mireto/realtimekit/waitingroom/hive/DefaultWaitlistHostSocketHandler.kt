/*
 * Connects the host side of the waiting room to the socket service. getHostEvents turns socket
 * callbacks into a Flow: each collection registers its own listener for the waiting-room-requests
 * room event and the media peer-joined broadcast, and removes it when collection stops. The
 * suspend methods make single calls: one fetches the current waiting list, and the others send
 * accept or deny messages for a list of user ids and wrap any thrown exception in a Result.
 * Protobuf payloads are decoded with their ADAPTER, and WaitingRoomRequest entries become
 * WaitlistedParticipant through the companion extension.
 */
package com.mireto.realtimekit.waitingroom.hive

import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.socket.socketservice.MediaSocketEvent
import com.mireto.realtimekit.socket.socketservice.MediaSocketEventIdProvider
import com.mireto.realtimekit.socket.socketservice.RoomSocketEvent
import com.mireto.realtimekit.socket.socketservice.SocketService
import com.mireto.realtimekit.socket.socketservice.SocketServiceEventListener
import com.mireto.realtimekit.utils.Result

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn

import media.edge.PeerJoinBroadcastResponse

import socket.room.AcceptWaitingRoomRequests
import socket.room.DenyWaitingRoomRequests
import socket.room.GetWaitingRoomRequests
import socket.room.WaitingRoomRequest

internal class DefaultWaitlistHostSocketHandler(
    private val socketService: SocketService,
    private val mediaSocketEventIdProvider: MediaSocketEventIdProvider
) : WaitlistHostSocketHandler {

    /**
     * Each collector gets a fresh listener and its own subscriptions. awaitClose keeps the
     * producer suspended until the collector cancels, and then unsubscribes that same listener
     * instance. flowOn(Dispatchers.Default) runs the producer block, including subscribing, on the
     * Default dispatcher.
     */
    override fun getHostEvents(): Flow<WaitlistHostEvent> = callbackFlow {
        val socketServiceEventListener = object : SocketServiceEventListener {

            override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                handleWaitlistHostEvent(
                    event = event,
                    payload = payload,
                    hostEventsFlow = this@callbackFlow
                )
            }
        }

        // Subscribing comes before awaitClose, because awaitClose does not return until the flow
        // is closed.
        subscribeWaitlistHostSocketEvents(socketServiceEventListener)

        awaitClose {
            unsubscribeWaitlistHostSocketEvents(socketServiceEventListener)
        }
    }.flowOn(Dispatchers.Default)

    /**
     * A null response and a decode failure both give an empty list, so the caller cannot tell
     * "nobody waiting" apart from a failed fetch.
     */
    override suspend fun getWaitlistedParticipants(): List<WaitlistedParticipant> {
        val waitingRoomRequestsBytes = socketService.request(
            id = RoomSocketEvent.GET_WAITING_ROOM_REQUESTS.id,
            data = null
        ) ?: return emptyList()

        val waitingRoomRequests = try {
            GetWaitingRoomRequests.ADAPTER.decode(waitingRoomRequestsBytes)
        } catch (exception: Exception) {
            RtkLogger.warn(
                message = "WaitlistHostSocketHandler::getWaitlistedParticipants::failed to decode GetWaitingRoomRequests",
                throwable = exception
            )
            return emptyList()
        }

        return waitingRoomRequests.requests
            .map { it.toWaitlistedParticipant() }
    }

    /**
     * Success only means that send returned without throwing; no reply from the server is awaited
     * here. An empty id list is still encoded and sent.
     */
    override suspend fun acceptWaitlistedParticipant(waitlistedUserIds: List<String>): Result<Unit, Exception> {
        val acceptWaitlistedRequestPayload = AcceptWaitingRoomRequests(
            user_ids = waitlistedUserIds
        )

        return try {
            socketService.send(
                eventId = RoomSocketEvent.ACCEPT_WAITING_ROOM_REQUESTS.id,
                data = AcceptWaitingRoomRequests.ADAPTER.encode(acceptWaitlistedRequestPayload)
            )
            Result.Success(Unit)
        } catch (exception: Exception) {
            Result.Failure(exception)
        }
    }

    override suspend fun rejectWaitlistedParticipant(waitlistedUserIds: List<String>): Result<Unit, Exception> {
        val rejectWaitlistedRequestPayload = DenyWaitingRoomRequests(
            user_ids = waitlistedUserIds
        )

        return try {
            socketService.send(
                eventId = RoomSocketEvent.DENY_WAITING_ROOM_REQUESTS.id,
                data = DenyWaitingRoomRequests.ADAPTER.encode(rejectWaitlistedRequestPayload)
            )
            Result.Success(Unit)
        } catch (exception: Exception) {
            Result.Failure(exception)
        }
    }

    /**
     * The event ids here must match those in unsubscribeWaitlistHostSocketEvents, or the listener
     * would stay registered after the flow closes.
     */
    private fun subscribeWaitlistHostSocketEvents(socketServiceEventListener: SocketServiceEventListener) {
        socketService.subscribe(
            eventId = RoomSocketEvent.GET_WAITING_ROOM_REQUESTS.id,
            listener = socketServiceEventListener
        )
        socketService.subscribe(
            eventId = mediaSocketEventIdProvider.getId(MediaSocketEvent.PEER_JOINED_BROADCAST),
            listener = socketServiceEventListener
        )
    }

    private fun unsubscribeWaitlistHostSocketEvents(socketServiceEventListener: SocketServiceEventListener) {
        socketService.unsubscribe(
            eventId = RoomSocketEvent.GET_WAITING_ROOM_REQUESTS.id,
            listener = socketServiceEventListener
        )
        socketService.unsubscribe(
            eventId = mediaSocketEventIdProvider.getId(MediaSocketEvent.PEER_JOINED_BROADCAST),
            listener = socketServiceEventListener
        )
    }

    private fun handleWaitlistHostEvent(
        event: Int,
        payload: ByteArray?,
        hostEventsFlow: ProducerScope<WaitlistHostEvent>
    ) {
        // The second branch is not a constant: the peer-joined id is fetched from
        // mediaSocketEventIdProvider on every event and compared with the incoming event code.
        when (event) {
            RoomSocketEvent.GET_WAITING_ROOM_REQUESTS.id -> {
                // A null payload and an undecodable payload both produce an empty list, so
                // collectors still get WaitlistUpdated(participants = []) and see the waiting list
                // as cleared.
                val waitingParticipants = payload?.let {
                    try {
                        val getWaitingRoomRequests =
                            GetWaitingRoomRequests.ADAPTER.decode(it)
                        getWaitingRoomRequests.requests
                            .map { request -> request.toWaitlistedParticipant() }
                    } catch (exception: Exception) {
                        RtkLogger.warn(
                            message = "WaitlistHostSocketHandler::handleWaitlistHostEvent::failed to decode GetWaitingRoomRequests",
                            throwable = exception
                        )
                        emptyList<WaitlistedParticipant>()
                    }
                } ?: emptyList()

                // trySend does not suspend, as this runs inside a plain callback. Its result is
                // not checked, so the update is dropped if the channel cannot accept it.
                hostEventsFlow.trySend(
                    WaitlistHostEvent.WaitlistUpdated(participants = waitingParticipants)
                )
            }

            mediaSocketEventIdProvider.getId(MediaSocketEvent.PEER_JOINED_BROADCAST) -> {
                // Unlike the waiting-list branch, a decode failure here becomes null without any
                // log entry.
                val notifyPeerJoin = payload?.let {
                    try {
                        PeerJoinBroadcastResponse.ADAPTER.decode(it)
                    } catch (exception: Exception) {
                        null
                    }
                }

                val peerId = notifyPeerJoin?.participant?.peer_id

                // PeerJoinedMeeting is emitted only when the payload decoded and carries a
                // participant with a non-null peer_id; otherwise the event is ignored.
                if (peerId != null) {
                    hostEventsFlow.trySend(
                        WaitlistHostEvent.PeerJoinedMeeting(id = peerId)
                    )
                }
            }
        }
    }

    companion object {
        /**
         * Copies fields one to one: peer_id becomes id, user_id becomes userId, display_name
         * becomes name and picture becomes avatarUrl. This is shared by both the pull path and the
         * event path.
         */
        internal fun WaitingRoomRequest.toWaitlistedParticipant(): WaitlistedParticipant {
            return WaitlistedParticipant(
                id = peer_id,
                userId = user_id,
                name = display_name,
                avatarUrl = picture,
                customParticipantId = custom_participant_id,
                presetName = preset_name
            )
        }
    }
}
