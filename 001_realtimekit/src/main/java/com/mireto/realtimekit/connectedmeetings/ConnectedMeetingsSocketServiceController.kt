/*
 * Connects the shared connected-meetings logic of ConnectedMeetingsController to a SocketService
 * that carries encoded room messages. Incoming traffic flows through setupEvents: each listener
 * decodes raw payload bytes with the message class's ADAPTER and passes the extracted fields to a
 * base-class handler. Outgoing calls run the other way: a request message is built, encoded, and
 * sent with the suspending socket.request. Only room creation reads the reply. The constructor
 * flags, the self user id and the switch handler are forwarded unchanged to the base class.
 */
package com.mireto.realtimekit.connectedmeetings

import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.socket.socketservice.RoomSocketEvent
import com.mireto.realtimekit.socket.socketservice.SocketService
import com.mireto.realtimekit.socket.socketservice.SocketServiceEventListener
import kotlinx.coroutines.CoroutineScope
import socket.room.ConnectedMeetingDump
import socket.room.CreateConnectedRoomsRequest
import socket.room.CreateConnectedRoomsResponse
import socket.room.CreateRoomRequestPayload
import socket.room.DisableConnectedRoomsRequest
import socket.room.DisableConnectedRoomsResponse
import socket.room.DisableRoomPayload
import socket.room.GetConnectedRoomsDumpResponse
import socket.room.MovePeerPayload
import socket.room.MovePeersBetweenRoomsRequest
import socket.room.MovedPeer
import socket.room.TransferPeer

/**
 * Socket-service implementation of connected meetings controller.
 */
internal class ConnectedMeetingsSocketServiceController(
    private val socket: SocketService,
    scope: kotlinx.coroutines.CoroutineScope,
    canAlterConnectedMeetings: Boolean = false,
    canSwitchConnectedMeetings: Boolean = false,
    canSwitchToParentMeeting: Boolean = false,
    selfUserId: String = "",
    switchMeetingHandler: (suspend (String, String) -> MeetingError?)? = null,
) : ConnectedMeetingsController(
    scope,
    canAlterConnectedMeetings,
    canSwitchConnectedMeetings,
    canSwitchToParentMeeting,
    selfUserId,
    switchMeetingHandler,
) {

    /**
     * Registers five listeners, one per room event id. Each body is wrapped in try/catch, so a
     * null payload or a decode failure is logged and dropped instead of escaping into the socket's
     * dispatch.
     */
    override fun setupEvents() {
        RtkLogger.info("ConnectedMeetingsController::using socket-service::")
        socket.subscribe(RoomSocketEvent.GET_CONNECTED_ROOMS_DUMP.id, object : SocketServiceEventListener {
            override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                try {
                    // Throwing on a null payload sends that case into the catch below, so it is
                    // logged like any decode error rather than silently skipped.
                    val data = payload ?: throw Exception("Payload is null")
                    val response = GetConnectedRoomsDumpResponse.ADAPTER.decode(data)
                    handleConnectedRoomsDump(
                        response.parent_meeting,
                        response.meetings,
                    )
                } catch (e: Exception) {
                    RtkLogger.error("ConnectedMeetingsController: Error handling connected rooms dump", e)
                }
            }
        })
        socket.subscribe(RoomSocketEvent.TRANSFER_PEER.id, object : SocketServiceEventListener {
            override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                try {
                    val data = payload ?: throw Exception("Payload is null")
                    val response = TransferPeer.ADAPTER.decode(data)
                    // The elvis returns exit onEvent without any log, so a transfer that lacks
                    // either the meeting id or the auth token is ignored quietly, unlike a null
                    // payload.
                    handleTransferPeer(response.meeting_id ?: return, response.auth_token ?: return)
                } catch (e: Exception) {
                    RtkLogger.error("ConnectedMeetingsController: Error handling transfer peer", e)
                }
            }
        })
        socket.subscribe(RoomSocketEvent.MOVED_PEER.id, object : SocketServiceEventListener {
            override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                try {
                    val data = payload ?: throw Exception("Payload is null")
                    val response = MovedPeer.ADAPTER.decode(data)
                    // The transfer-peer rule applies here too: a missing meeting id or custom
                    // participant id skips the move with no log entry.
                    handleMovedPeer(response.meeting_id ?: return, response.custom_participant_id ?: return)
                } catch (e: Exception) {
                    RtkLogger.error("ConnectedMeetingsController: Error handling moved peer", e)
                }
            }
        })
        socket.subscribe(RoomSocketEvent.CONNECTED_ROOMS_UPDATED.id, object : SocketServiceEventListener {
            override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                try {
                    val data = payload ?: throw Exception("Payload is null")
                    val response = CreateConnectedRoomsResponse.ADAPTER.decode(data)
                    // The updated-rooms event decodes as a CreateConnectedRoomsResponse, and each
                    // payload is re-wrapped as a ConnectedMeetingDump with the same id and title.
                    // This lets the update share the dump's shape.
                    handleConnectedRoomsUpdated(response.payloads.map { ConnectedMeetingDump(it.id, it.title) })
                } catch (e: Exception) {
                    RtkLogger.error("ConnectedMeetingsController: Error handling connected rooms updated", e)
                }
            }
        })
        socket.subscribe(RoomSocketEvent.CONNECTED_ROOMS_DELETED.id, object : SocketServiceEventListener {
            override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                try {
                    val data = payload ?: throw Exception("Payload is null")
                    val response = DisableConnectedRoomsResponse.ADAPTER.decode(data)
                    // mapNotNull drops entries without an id. For example, three deleted-room
                    // payloads where one has a null id produce a list of two ids.
                    handleConnectedRoomsDeleted(response.payloads.mapNotNull { it.id })
                } catch (e: Exception) {
                    RtkLogger.error("ConnectedMeetingsController: Error handling connected rooms deleted", e)
                }
            }
        })
    }

    override suspend fun requestConnectedRoomsDump() {
        RtkLogger.debug("ConnectedMeetingsController::requestConnectedRoomsDump")
        // The body is an empty byte array and the reply is discarded here. The dump is handled
        // only when it arrives through the listener that setupEvents registers for the same event
        // id.
        socket.request(RoomSocketEvent.GET_CONNECTED_ROOMS_DUMP.id, ByteArray(0))
    }

    override suspend fun sendCreateConnectedRooms(titles: List<String>): List<CreatedRoom> {
        RtkLogger.debug("ConnectedMeetingsController::sendCreateConnectedRooms titles=$titles")
        // Builds one CreateRoomRequestPayload per title, in the same order as the input titles.
        val request = CreateConnectedRoomsRequest(titles.map { CreateRoomRequestPayload(it) })
        val response = socket.request(
            RoomSocketEvent.CREATE_CONNECTED_ROOMS.id,
            CreateConnectedRoomsRequest.ADAPTER.encode(request),
        )
        // A null reply yields an empty list, rooms without an id are dropped, and a missing title
        // becomes an empty string. For example, replies {id "a", title null} and {id null, title
        // "x"} give [CreatedRoom("a", "")].
        return response?.let {
            CreateConnectedRoomsResponse.ADAPTER.decode(it).payloads.mapNotNull { r ->
                r.id?.let { id -> CreatedRoom(id, r.title ?: "") }
            }
        } ?: emptyList()
    }

    override suspend fun sendDisableConnectedRooms(meetingIds: List<String>) {
        RtkLogger.debug("ConnectedMeetingsController::sendDisableConnectedRooms ids=$meetingIds")
        val request = DisableConnectedRoomsRequest(meetingIds.map { DisableRoomPayload(it) })
        // Any reply content is discarded, so the caller gets no result from the disable request.
        socket.request(
            RoomSocketEvent.DISABLE_CONNECTED_ROOMS.id,
            DisableConnectedRoomsRequest.ADAPTER.encode(request),
        )
    }

    override suspend fun sendMovePeersBetweenRooms(
        sourceMeetingId: String,
        destinationMeetingId: String,
        participants: List<MoveParticipantPayload>,
    ) {
        RtkLogger.debug("ConnectedMeetingsController::sendMovePeersBetweenRooms src=$sourceMeetingId dst=$destinationMeetingId count=${participants.size}")
        // Each participant's id and presetId are copied into a MovePeerPayload, with the source
        // and destination meeting ids placed before them in the request.
        val request = MovePeersBetweenRoomsRequest(
            sourceMeetingId,
            destinationMeetingId,
            participants.map { MovePeerPayload(it.id, it.presetId) },
        )
        // The move request's reply is not read; the method only sends the encoded request and
        // returns.
        socket.request(
            RoomSocketEvent.MOVE_PEERS_BETWEEN_ROOMS.id,
            MovePeersBetweenRoomsRequest.ADAPTER.encode(request),
        )
    }
}
