package com.mireto.realtimekit.media

import com.mireto.realtimekit.RealtimeKitClient
import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.events.IEventController
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.events.RtkEventType
import com.mireto.realtimekit.media.sfu.IRtkSfuUtils
import com.mireto.realtimekit.meta.IMetaController
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.platform.IRtkPlatformUtilsProvider
import com.mireto.realtimekit.polls.IPollsController
import com.mireto.realtimekit.self.SelfController
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketStageStatus
import com.mireto.realtimekit.socket.socketservice.RoomSocketEvent
import com.mireto.realtimekit.socket.socketservice.SocketService
import com.mireto.realtimekit.stage.StageStatus
import com.mireto.realtimekit.utils.Result
import com.mireto.realtimekit.utils.RtkUtils
import com.mireto.realtimekit.waitingroom.WaitListStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import socket.room.RoomInfoResponse

internal class MediaRoomController(
    private val socketService: SocketService,
    private val metaController: IMetaController,
    private val eventController: IEventController,
    private val internalEventEmitter: EventEmitter<InternalEvents>,
    private val platformUtilsProvider: IRtkPlatformUtilsProvider,
    internal val pollsController: IPollsController,
    private val meeting: RealtimeKitClient?,
    internal val selfController: () -> SelfController,
    private val sfuUtilsProvider: () -> IRtkSfuUtils,
    internal val logTag: String,
    private var activatedProducingPeerIds: Set<String>,
    private val coroutineScope: CoroutineScope,

    private var onRoomJoined: (() -> Unit)?,
) : IRoomNodeController, InternalEvents {

    private fun reset() {
        activatedProducingPeerIds = mutableSetOf()
    }

    override fun connectMedia() {
        val isWaiting = selfController().self.waitListStatus == WaitListStatus.WAITING
        // Media connects only when the room was joined or self is waiting in the wait list;
        // otherwise this does nothing.
        if (!selfController()._roomJoined && !isWaiting) return
        coroutineScope.launch {
            // Both calls run in one coroutine, so joining starts only after the tracks are
            // refreshed.
            sfuUtilsProvider().refreshTracks()
            joinRoom()
        }
    }

    override fun disconnectMedia() {
        // Teardown happens only after the room was joined; otherwise the call is a no-op.
        if (selfController()._roomJoined) {
            selfController()._socketJoined = false
            metaController.socketJoined = false
            reset()
            // launch returns at once, so the video and media disposal below may run before
            // consumers and transports are destroyed; consumers always go before transports.
            coroutineScope.launch {
                sfuUtilsProvider().destroyConsumers()
                sfuUtilsProvider().destroyTransports()
            }
            platformUtilsProvider.videoUtils.destroyAll()
            platformUtilsProvider.mediaUtils.dispose()
        }
    }

    override fun connectToRoomNode() {
        coroutineScope.launch {
            joinRoom()
        }
    }

    override fun createProducers() {
        val meetingConfig = metaController.meetingConfig
        coroutineScope.launch {
            // Audio is shared before video in the same coroutine, and each needs permission, the
            // meeting config, self's toggle and meeting-type support.
            if (selfController().canPublishAudio() && meetingConfig.enableAudio && selfController().self.audioEnabled && RtkUtils.getSupportsAudioProduction(
                    metaController.meetingType
                )
            ) {
                RtkLogger.info("$logTag: shareMic")
                val audioTrack = platformUtilsProvider.mediaUtils.createAudioTrack()!!.apply {
                    enabled = true
                }
                getSfuUtils().shareMic(audioTrack)
            }
            if (selfController().canPublishVideo() && selfController().self._videoEnabled && meetingConfig.enableVideo && RtkUtils.getSupportsVideoProduction(
                    metaController.meetingType
                )
            ) {
                RtkLogger.info("$logTag: shareCam")
                val videoTrack = platformUtilsProvider.mediaUtils.videoTrack!!.apply {
                    enabled = true
                }
                getSfuUtils().shareCam(videoTrack)
            }
        }
    }

    /**
     * Every error, including a null response or a missing room field, comes back as Failure
     * instead of being thrown.
     */
    private suspend fun loadMeetingStartedTimestamp(): Result<Unit, Exception> {
        try {
            val response = socketService.request(RoomSocketEvent.GET_ROOM_INFO.id, null)
                ?: throw Exception("GET_ROOM_INFO response is null")
            RoomInfoResponse.ADAPTER.decode(response)
                .also {
                    val room = it.room ?: throw Exception("GET_ROOM_INFO room field is null")
                    // created_at is in seconds
                    val timeInISO8601 =
                        Instant.fromEpochMilliseconds(room.created_at * 1000)
                            .toString()
                            .replace("Z", ".000Z")

                    metaController.meetingStartedTimestamp = timeInISO8601
                }
            return Result.Success(Unit)
        } catch (e: Exception) {
            return Result.Failure(e)
        }
    }


    private suspend fun onLivestreamJoinedAsViewer(selfStageStatus: StageStatus) {
        RtkLogger.info(
            "$logTag.onLivestreamJoinedAsViewer",
            mapOf(
                "stageStatus" to selfStageStatus.toString(),
            )
        )
        // The when has no else, so a new StageStatus value will not compile until it is mapped.
        val selfWebSocketStageStatus = when (selfStageStatus) {
            StageStatus.OFF_STAGE -> WebSocketStageStatus.OFF_STAGE
            StageStatus.REQUESTED_TO_JOIN_STAGE -> WebSocketStageStatus.REQUESTED_TO_JOIN_STAGE
            StageStatus.ACCEPTED_TO_JOIN_STAGE -> WebSocketStageStatus.ACCEPTED_TO_JOIN_STAGE
            StageStatus.ON_STAGE -> WebSocketStageStatus.ON_STAGE
        }
        internalEventEmitter.emitEvent {
            it.onLivestreamJoinedAsViewer(selfWebSocketStageStatus)
        }
        pollsController.loadPolls()
        // OnMeetingRoomJoined fires only when a meeting object was given; the meta update below
        // always fires.
        meeting?.let { meeting ->
            eventController.triggerEvent(
                RtkEventType.OnMeetingRoomJoined(
                    self = selfController().self,
                    meeting = meeting,
                    permissions = selfController().self.permissions
                )
            )
        }

        eventController.triggerEvent(
            RtkEventType.OnMetaUpdate(
                meetingId = metaController.meetingId,
                meetingDisplayName = metaController.meetingTitle,
                meetingStartedTimestamp = metaController.meetingStatedTimestamp,
                meetingType = metaController.meetingType.name,
                designToken = metaController.designToken,
            ),
        )
        RtkLogger.info("$logTag: Join room completed as livestream viewer")
        // The callback is cleared after its first call, so it runs at most once per controller.
        onRoomJoined?.let {
            it()
            onRoomJoined = null
        }
    }

}
