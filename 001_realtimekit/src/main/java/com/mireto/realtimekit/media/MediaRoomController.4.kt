package com.mireto.realtimekit.media

import com.mireto.realtimekit.RealtimeKitClient
import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.events.IEventController
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.events.RtkEventType
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerId
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerState
import com.mireto.realtimekit.meta.IMetaController
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.participants.ParticipantController
import com.mireto.realtimekit.self.SelfController
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketStageStatus
import com.mireto.realtimekit.socket.handlers.RoomStageState
import com.mireto.realtimekit.utils.Result
import com.mireto.realtimekit.utils.Trace
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import media.ProducerKind
import media.edge.RoomParticipants

internal class MediaRoomController(
    private val metaController: IMetaController,
    private val eventController: IEventController,
    // another emitter for internal class usage
    private val internalEventEmitter: EventEmitter<InternalEvents>,
    private val meeting: RealtimeKitClient?,
    private val selfController: () -> SelfController,
    private val participantController: () -> ParticipantController,
    private val coroutineScope: CoroutineScope
) : IRoomNodeController, InternalEvents {

    private val logTag = "RtkMediaRoomController"

    /**
     * roomJoiningInProgress and roomJoined block overlapping joins. onceJoined blocks any join
     * after the first success.
     */
    private var roomJoiningInProgress = false
    private var roomJoined = false
    private var onceJoined = false

    private var onRoomJoined: (() -> Unit)? = null
    private var onRoomJoinFailed: ((MeetingError) -> Unit)? = null

    override suspend fun joinRoom(deferredHandleRoomJoined: Deferred<Unit>?) {
        // A second call while a join is running or done is ignored without any event.
        if (roomJoiningInProgress || roomJoined) {
            RtkLogger.info("$logTag: Room Joining already in progress cancelling this request")
            return
        }

        RtkLogger.info("$logTag: Initiating join room")

        roomJoiningInProgress = true
        // Each controller joins at most once. onceJoined is set only after a successful join.
        if (onceJoined) {
            RtkLogger.info("$logTag: joinRoom already joined once")
            eventController.triggerEvent(
                RtkEventType.OnMeetingRoomJoinFailed(
                    MeetingError.JoinRoomFailed(
                        Exception("join room already called once on this object")
                    ).also {
                        RtkLogger.error("$logTag: __debug_updated:: $it")
                    }
                )
            )
            return
        }

        // A null meeting also fails here, because null never equals MeetingRoomJoinStarted.
        if (meeting?.roomState != MeetingRoomState.MeetingRoomJoinStarted) {
            RtkLogger.info("$logTag: joinRoom connection not yet established meeting state: ${meeting?.roomState}")
            eventController.triggerEvent(
                RtkEventType.OnMeetingRoomJoinFailed(
                    MeetingError.JoinRoomFailed(
                        Exception("connection not established, meetingState: ${meeting?.roomState}")
                    ).also {
                        RtkLogger.error("$logTag: __debug_updated:: $it")
                    })
            )
            return
        }

        // The timestamp is loaded only when it is not already known. It is awaited after the join
        // events, so it never delays them.
        val loadTimestampDeferred = if (metaController.meetingStatedTimestamp != null) {
            null
        } else {
            coroutineScope.async { metaController.loadMeetingTimestamp() }
        }

        try {
            // The caller suspends here until the whole join sequence has finished. The random
            // cookie pairs this begin with the matching end of the async trace section.
            coroutineScope.launch {
                val trace = Random.nextInt()
                Trace.beginAsyncSection(
                    methodName = "joinRoom.trace",
                    cookie = trace
                )
                completeJoinRoom(
                    deferredTimestamp = loadTimestampDeferred,
                    deferredHandleRoomJoined = deferredHandleRoomJoined
                )
                Trace.endAsyncSection(
                    methodName = "joinRoom.trace",
                    cookie = trace
                )
            }.join()
        } catch (ex: Exception) {
            // The timestamp load is dropped if the join could not be started.
            loadTimestampDeferred?.cancel()
            roomJoiningInProgress = false
            RtkLogger.error("$logTag: Failed to initiate Room joining", ex)
            eventController.triggerEvent(
                RtkEventType.OnMeetingRoomJoinFailed(
                    MeetingError.JoinRoomFailed(ex).also {
                        RtkLogger.error("$logTag: __debug_updated:: $it")
                    }
                ))
            onRoomJoinFailed?.invoke(MeetingError.JoinRoomFailed(ex).also {
                RtkLogger.error("$logTag: __debug_updated:: $it")
            })
            onRoomJoinFailed = null
        }
    }

    private suspend fun completeJoinRoom(
        deferredTimestamp: Deferred<Result<Unit, Exception>?>?,
        deferredHandleRoomJoined: Deferred<Unit>?
    ) {
        try {
            val cookie1 = Random.nextInt()
            // Stage state and the peer join run concurrently. Both must finish before anything
            // else, and a failure in either lands in the catch below.
            val deferredStageState = coroutineScope.async { completeJoinRoomDeferredStageState(cookie1) }

            val cookie2 = Random.nextInt()
            val deferredPeerJoin = coroutineScope.async { completeJoinRoomDeferredPeerJoin(cookie2) }

            val roomStageState = deferredStageState.await()
            val peerJoinResponse = deferredPeerJoin.await()

            val cookie3 = Random.nextInt()
            // Polls load in the background and are awaited only at the end, just before the
            // onRoomJoined callback.
            val deferredLoadPolls = coroutineScope.async { completeJoinRoomDeferredLoadPolls(cookie3) }

            selfController().set_roomJoined(true)

            metaController.setRoomJoined(true)

            // Defaults to OFF_STAGE when there is no stage state or this user is not in
            // stage_users.
            val selfStageStatus = if (roomStageState != null) {
                getParticipantWebSocketStageStatus(roomStageState, selfController().self.userId)
            } else {
                null
            } ?: WebSocketStageStatus.OFF_STAGE

            val oldSocketPeerModels = peerJoinResponse.participants.map {
                it.toWebSocketMeetingPeerUser(roomStageState)
            }

            // Only the first pinned peer id is used. It is null when none is pinned.
            val pinnedPeerId = peerJoinResponse.room_state?.pinned_peer_ids?.firstOrNull()

            // Participants are not handed to participantController until the caller-supplied
            // deferred (if any) completes.
            deferredHandleRoomJoined?.await()

            val cookie4 = Random.nextInt()
            Trace.beginAsyncSection(
                methodName = "completeJoinRoom.handleRoomJoined",
                cookie = cookie4
            )
            participantController().handleRoomJoined(participants = oldSocketPeerModels)
            Trace.endAsyncSection(
                methodName = "completeJoinRoom.handleRoomJoined",
                cookie = cookie4
            )
            val cookie5 = Random.nextInt()
            Trace.beginAsyncSection(
                methodName = "completeJoinRoom.onPinPeer",
                cookie = cookie5
            )
            participantController().onPinPeer(peerId = pinnedPeerId)
            Trace.endAsyncSection(
                methodName = "completeJoinRoom.onPinPeer",
                cookie = cookie5
            )

            // The flags flip before tracks are shared and events go out. A later failure in this
            // method does not reset them, so this object cannot join again.
            roomJoiningInProgress = false
            roomJoined = true
            onceJoined = true

            // share tracks in background
            val cookieShareTracks = Random.nextInt()
            // Track sharing starts before onRoomJoined is emitted. It is awaited before selected
            // peers are applied and OnMeetingRoomJoined fires.
            val deferredShareTracks = coroutineScope.async {
                completeJoinRoomDeferredShareTracks(cookieShareTracks)
            }

            val cookie6 = Random.nextInt()
            Trace.beginAsyncSection(
                methodName = "completeJoinRoom.onRoomJoined",
                cookie = cookie6
            )

            internalEventEmitter.emitEvent {
                it.onRoomJoined(oldSocketPeerModels, pinnedPeerId, selfStageStatus)
            }

            Trace.endAsyncSection(
                methodName = "completeJoinRoom.onRoomJoined",
                cookie = cookie6
            )

            deferredShareTracks.await()

            participantController().onSelectedPeers(
                peerJoinResponse.selected_peers?.audio_peers ?: emptyList(),
                peerJoinResponse.selected_peers?.compulsory_peers,
            )

            meeting?.let {
                eventController.triggerEvent(
                    RtkEventType.OnMeetingRoomJoined(
                        selfController().self,
                        it,
                        selfController().self.permissions
                    )
                )
            }

            // A null deferred (timestamp already known) or a success falls through. A failure is
            // only logged and does not fail the join.
            when (val timestampSuccess = deferredTimestamp?.await()) {
                is Result.Failure -> {
                    RtkLogger.error(
                        "$logTag::joinRoom::failed to load meeting started timestamp",
                        timestampSuccess.value as Throwable
                    )
                }

                else -> {}
            }

            // This is sent after the timestamp await, so the started timestamp is included
            // whenever it loaded.
            eventController.triggerEvent(
                RtkEventType.OnMetaUpdate(
                    meetingId = metaController.meetingId,
                    meetingTitle = metaController.meetingTitle,
                    meetingStartedTimestamp = metaController.meetingStatedTimestamp,
                    meetingType = metaController.meetingType.name,
                    designTokenObj = metaController.designToken
                )
            )

            // A missing transport id or mime type becomes an empty string. Any kind other than
            // AUDIO is recorded as "video".
            peerJoinResponse.participants.forEach { peer ->
                peer.producer_states.forEach { state ->
                    val producerState = ProducerState(
                        producerId = ProducerId(state.producer_id),
                        peerId = peer.peer_id,
                        transportId = state.producing_transport_id ?: "",
                        producerType = if (state.kind == ProducerKind.AUDIO) "audio" else "video",
                        paused = state.pause,
                        screenShareType = state.screen_share,
                        mimeType = state.mime_type ?: ""
                    )
                    addProducerToParticipant(producerState)
                }
            }

            val producersToConsume = getRtkParticipants().joined.flatMap {
                it.producers.values
            }

            RtkLogger.info("$logTag: producersToConsume: $producersToConsume")

            // Consumption is launched without being awaited, so join completion does not wait for
            // consumers.
            coroutineScope.launch {
                getSfuUtils().handleNewConsumer(producersToConsume)
            }

            val cookie = Random.nextInt()
            Trace.beginAsyncSection(
                methodName = "completeJoinRoom.refreshGridParticipants",
                cookie = cookie
            )
            participantController().refreshGridParticipants()
            Trace.endAsyncSection(
                methodName = "completeJoinRoom.refreshGridParticipants",
                cookie = cookie
            )

            deferredLoadPolls.await()

            RtkLogger.info("$logTag: Join room completed")

            // The callbacks fire at most once and are then cleared.
            onRoomJoined?.invoke()
            onRoomJoined = null
        } catch (ex: Exception) {
            RtkLogger.error("$logTag: join room failed", ex)
            // This error carries no cause. The exception only reaches the log.
            eventController.triggerEvent(
                RtkEventType.OnMeetingRoomJoinFailed(
                    MeetingError.JoinRoomFailed()
                ))
            onRoomJoinFailed?.invoke(MeetingError.JoinRoomFailed())
            onRoomJoinFailed = null
        }
    }

    companion object {
        /**
         * Missing ids and names become empty strings. A user absent from stage_users is OFF_STAGE.
         */
        private fun RoomParticipants.toWebSocketMeetingPeerUser(
            roomCurrentStageState: RoomStageState?
        ): MeetingPeerUser {
            val stageStatus = roomCurrentStageState?.stage_users?.entries
                ?.find { it.key == this.user_id }
                ?.value

            return MeetingPeerUser(
                userId = this.user_id ?: "",
                userName = this.user_name ?: "",
                stageStatus = stageStatus ?: WebSocketStageStatus.OFF_STAGE,
                customParticipantId = this.custom_participant_id,
                presetId = this.preset_id ?: ""
            )
        }

        private fun getParticipantWebSocketStageStatus(
            stageState: RoomStageState,
            userId: String?
        ): WebSocketStageStatus? {
            // Returns null when userId is not a key in stage_users.
            return if (stageState.stage_users.containsKey(userId)) {
                stageState.stage_users[userId]
            } else {
                null
            }
        }

        private fun getParticipantStageStatus(
            stageState: RoomStageState,
            userId: String?
        ): StageStatus {
            return getParticipantWebSocketStageStatus(stageState, userId).toStageStatus()
        }


        /**
         * catch sits after onEach, so errors thrown by consume are logged and swallowed too. The
         * collecting job ends instead of failing lifecycleScope.
         */
        fun Flow<LocalParticipant?>.observePin(lifecycleScope: CoroutineScope, consume: (LocalParticipant?) -> Unit) =
            onEach(consume).catch {
                RtkLogger.debug("observePin cancellation error", it)
            }.launchIn(scope = lifecycleScope)
    }
}
