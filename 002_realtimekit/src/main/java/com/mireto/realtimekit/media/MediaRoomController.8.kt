/*
 * Connects and disconnects a participant's media, joins the room node and publishes microphone and
 * camera tracks. Each public entry point hands its asynchronous work to the injected coroutine
 * scope, so it returns before tracks, transports or producers change. Joining depends on the self
 * controller's joined flag and wait-list status. Teardown depends only on the joined flag. The
 * meeting start time is requested over the socket, formatted as an ISO-8601 string and stored on
 * the meta controller, with failures returned as a Result rather than thrown.
 */
package com.mireto.realtimekit.media

import com.mireto.realtimekit.controllers.BaseController
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketStageStatus
import com.mireto.realtimekit.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import com.mireto.realtimekit.socket.handlers.RoomStageState
import com.mireto.realtimekit.socket.socketservice.RoomSocketEvent
import com.mireto.realtimekit.socket.socketservice.SocketService
import com.mireto.realtimekit.utils.Result
import com.mireto.realtimekit.utils.RtkUtils
import com.mireto.realtimekit.waitingroom.WaitListStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import media.edge.PeerJoinCompleteResponse
import socket.room.RoomInfoResponse

// Excerpt: this file holds part of MediaRoomController, covering media connection,
// producer creation, room-node joining and the loading of the meeting start time.
// Members used here but declared in other parts of the class:
// fun getSfuUtils(): IRtkSfu
// private fun reset()
// companion object Companion
class MediaRoomController internal constructor (
  private val socketService: SocketService,
  private val logTag: String,
  private val coroutineScope: CoroutineScope,
) : BaseController(), IRoomNodeController, InternalEvents {

  /**
   * Acts only when self has already joined or is waiting in the wait list. Track refresh and
   * joinRoom then run in sequence within one launched coroutine.
   */
  override fun connectMedia() {
    val isWaiting = controllerContainer.selfController.self.waitListStatus == WaitListStatus.WAITING
    if (controllerContainer.selfController._roomJoined || isWaiting) {
      coroutineScope.launch {
        controllerContainer.sfuUtils.refreshTracks()

        joinRoom()
      }
    }
  }

  override fun disconnectMedia() {
    if (controllerContainer.selfController._roomJoined) {
      // reset() and the disposal of video and media utilities run synchronously on the caller's
      // thread. The launched consumer and transport destruction may therefore finish after them.
      reset()

      coroutineScope.launch {
        controllerContainer.sfuUtils.destroyConsumers()

        // Inside the coroutine, consumers are destroyed before the transports they run on.
        controllerContainer.sfuUtils.destroyTransports()
      }

      controllerContainer.platformUtilsProvider.videoUtils.destroyAll()
      controllerContainer.platformUtilsProvider.mediaUtils.dispose()
    }
  }

  override fun connectToRoomNode() {
    // Runs the InternalEvents default behaviour first, then launches the join asynchronously.
    super<InternalEvents>.connectToRoomNode()

    coroutineScope.launch {
      joinRoom()
    }
  }

  override fun createProducers() {
    val meetingConfig = controllerContainer.metaController.meetingConfig
    coroutineScope.launch {
      // Audio is produced only when all four checks pass: permission to publish, meeting config,
      // self audio enabled and a meeting type that supports audio production.
      if (controllerContainer.selfController.canPublishAudio() && meetingConfig.enableAudio && controllerContainer.selfController.self.audioEnabled && RtkUtils.getSupportsAudioProduction(controllerContainer.metaController.meetingType)) {
        RtkLogger.info("$logTag: shareMic")

        val audioTrack = controllerContainer.platformUtilsProvider.mediaUtils.createAudioTrack()!!
        audioTrack.enabled = true

        getSfuUtils().shareMic(audioTrack)
      }

      // Video mirrors the audio checks but reuses the track from getVideoTrack rather than
      // creating a new one.
      if (controllerContainer.selfController.canPublishVideo() && controllerContainer.selfController.self._videoEnabled && meetingConfig.enableVideo && RtkUtils.getSupportsVideoProduction(controllerContainer.metaController.meetingType)) {
        RtkLogger.info("$logTag: shareCam")

        val videoTrack = controllerContainer.platformUtilsProvider.mediaUtils.getVideoTrack()!!
        videoTrack.enabled = true

        getSfuUtils().shareCam(videoTrack)
      }
    }
  }

  private suspend fun loadMeetingStartedTimestamp(): Result<Unit, Exception> {
    // A null response, a null room field or a decode error all become Result.Failure instead of
    // propagating.
    return try {
      val response = socketService.request(
        event = RoomSocketEvent.GET_ROOM_INFO.id
      )

      val roomInfoResponse: RoomInfoResponse =
        RoomInfoResponse.ADAPTER.decode(response as ByteArray?
          ?: throw Exception("GET_ROOM_INFO response is null")
        )

      val roomCreatedAtSeconds = (roomInfoResponse.room
        ?: throw Exception("GET_ROOM_INFO room field is null")).created_at

      // created_at is in seconds. For example, 5 becomes 5000 ms, a whole-second instant whose
      // string ends in "Z" and is rewritten to end in ".000Z".
      val timeInEpochMillis = roomCreatedAtSeconds * 1000

      // Instant.toString() omits the fractional part for whole seconds; add milliseconds explicitly
      val timeInISO8601 = Instant
        .fromEpochMilliseconds(timeInEpochMillis)
        .toString()
        .replace("Z", ".000Z")

      controllerContainer.metaController.setMeetingStartedTimestamp(timeInISO8601)

      Result.Success(Unit)
    } catch (e: Exception) {
      Result.Failure(e)
    }
  }

  private fun createOldJoinRoomModel(peerJoinCompleteResponse: PeerJoinCompleteResponse, state: RoomStageState?): WebSocketJoinRoomModel {
    // Falls back to OFF_STAGE when there is no stage state or self has no status in it.
    val selfStageStatus = state?.getParticipantWebSocketStageStatus(controllerContainer.selfController.self.userId)
      ?: WebSocketStageStatus.OFF_STAGE

    // Every participant is converted using the same stage state as self.
    val oldSocketPeerModels = peerJoinCompleteResponse.participants.map {
      it.toWebSocketMeetingPeerUser(state)
    }

    return WebSocketJoinRoomModel(
      participantsModel = oldSocketPeerModels,
      stageStatus = selfStageStatus
    )
  }
}
