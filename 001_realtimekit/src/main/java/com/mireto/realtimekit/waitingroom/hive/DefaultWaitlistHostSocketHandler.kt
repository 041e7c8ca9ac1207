/*
 * Connects the socket service to host-side waiting-room logic. Collecting hostEvents registers one
 * listener for the waiting-room-requests event and the peer-joined broadcast, turns their payloads
 * into WaitlistHostEvent values, and unregisters it when collection ends.
 * getWaitlistedParticipants fetches the current list with a request/response call. Accept and
 * reject encode a list of user ids and send it. Decode failures become empty lists or skipped
 * events, and send failures come back as Result.Failure instead of being thrown.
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
   * This is a getter, so each access builds a new cold flow, and each collection subscribes its
   * own listener; flowOn runs the subscribing producer on Dispatchers.Default.
   */
  override val hostEvents: Flow<WaitlistHostEvent> get() =
    callbackFlow {
      val socketServiceEventListener =
        object : SocketServiceEventListener {
          override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
            handleWaitlistHostEvent(event, payload, this@callbackFlow)
          }
        }
      subscribeWaitlistHostSocketEvents(socketServiceEventListener)
      // awaitClose keeps the producer open until the collector cancels, then removes the same
      // listener instance from both event ids so none is left registered.
      awaitClose { unsubscribeWaitlistHostSocketEvents(socketServiceEventListener) }
    }.flowOn(Dispatchers.Default)

  override suspend fun getWaitlistedParticipants(): List<WaitlistedParticipant> {
    // A null response is treated as an empty waitlist rather than an error.
    val socketResponse =
      socketService.request(RoomSocketEvent.GET_WAITING_ROOM_REQUESTS.id, null)
        ?: return emptyList()
    val requests =
      try {
        GetWaitingRoomRequests.ADAPTER.decode(socketResponse)
      } catch (e: Exception) {
        RtkLogger.warn("WaitlistHostSocketHandler::getWaitlistedParticipants::failed to decode GetWaitingRoomRequests", e)
        return emptyList()
      }
    return requests.requests.map { it.toWaitlistedParticipant() }
  }

  /**
   * Exceptions from send are caught and wrapped, so callers must check the Result; the id list is
   * sent as given, even when empty.
   */
  override suspend fun acceptWaitlistedParticipant(waitlistedUserIds: List<String>): Result<Unit, Exception> {
    val message = AcceptWaitingRoomRequests(waitlistedUserIds)
    return try {
      socketService.send(RoomSocketEvent.ACCEPT_WAITING_ROOM_REQUESTS.id, AcceptWaitingRoomRequests.ADAPTER.encode(message))
      Result.Success(Unit)
    } catch (e: Exception) {
      Result.Failure(e)
    }
  }

  override suspend fun rejectWaitlistedParticipant(waitlistedUserIds: List<String>): Result<Unit, Exception> {
    val message = DenyWaitingRoomRequests(waitlistedUserIds)
    return try {
      socketService.send(RoomSocketEvent.DENY_WAITING_ROOM_REQUESTS.id, DenyWaitingRoomRequests.ADAPTER.encode(message))
      Result.Success(Unit)
    } catch (e: Exception) {
      Result.Failure(e)
    }
  }

  /**
   * The media event id comes from the provider rather than a fixed enum id, and unsubscribe must
   * resolve it the same way to match.
   */
  private fun subscribeWaitlistHostSocketEvents(socketServiceEventListener: SocketServiceEventListener) {
    socketService.subscribe(RoomSocketEvent.GET_WAITING_ROOM_REQUESTS.id, socketServiceEventListener)
    socketService.subscribe(mediaSocketEventIdProvider.getId(MediaSocketEvent.PEER_JOINED_BROADCAST), socketServiceEventListener)
  }

  private fun unsubscribeWaitlistHostSocketEvents(socketServiceEventListener: SocketServiceEventListener) {
    socketService.unsubscribe(RoomSocketEvent.GET_WAITING_ROOM_REQUESTS.id, socketServiceEventListener)
    socketService.unsubscribe(mediaSocketEventIdProvider.getId(MediaSocketEvent.PEER_JOINED_BROADCAST), socketServiceEventListener)
  }

  /**
   * Routes by event id; trySend never suspends and its result is ignored, so an event the channel
   * cannot take is dropped.
   */
  @Suppress("ComplexCondition")
  fun handleWaitlistHostEvent(event: Int, payload: ByteArray?, hostEventsFlow: ProducerScope<WaitlistHostEvent>) {
    if (event == RoomSocketEvent.GET_WAITING_ROOM_REQUESTS.id) {
      // A null or undecodable payload still emits WaitlistUpdated with an empty list, which a
      // collector treats as a full replacement.
      val updatedWaitlist = payload?.let {
        try {
          GetWaitingRoomRequests.ADAPTER.decode(it).requests.map { req -> req.toWaitlistedParticipant() }
        } catch (e: Exception) {
          RtkLogger.warn("WaitlistHostSocketHandler::handleWaitlistHostEvent::failed to decode GetWaitingRoomRequests", e)
          emptyList()
        }
      } ?: emptyList()
      hostEventsFlow.trySend(WaitlistHostEvent.WaitlistUpdated(updatedWaitlist))
    } else if (event == mediaSocketEventIdProvider.getId(MediaSocketEvent.PEER_JOINED_BROADCAST)) {
      try {
        // A null payload or a participant with no peer_id returns without emitting, and the catch
        // below swallows decode errors.
        val peerJoinedBroadcastResponse = PeerJoinBroadcastResponse.ADAPTER.decode(payload ?: return)
        val joinedPeerId =
          peerJoinedBroadcastResponse.participant?.peer_id
            ?: return
        hostEventsFlow.trySend(WaitlistHostEvent.PeerJoinedMeeting(joinedPeerId))
      } catch (e: Exception) {
        // undecodable broadcasts are ignored
      }
    }
  }

  companion object {
    /**
     * Copies each request field one-to-one onto the domain type.
     */
    internal fun WaitingRoomRequest.toWaitlistedParticipant() =
      WaitlistedParticipant(
        peerId = peer_id,
        userId = user_id,
        displayName = display_name,
        picture = picture,
        customParticipantId = custom_participant_id,
        presetName = preset_name
      )
  }
}
