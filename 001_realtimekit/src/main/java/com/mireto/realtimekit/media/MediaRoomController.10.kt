package com.mireto.realtimekit.media

import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerId
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerState
import com.mireto.realtimekit.media.sfu.IRtkSfuUtils
import com.mireto.realtimekit.meta.IMetaController
import com.mireto.realtimekit.models.RtkMeetingType
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.participants.ParticipantController
import com.mireto.realtimekit.platform.IRtkPlatformUtilsProvider
import com.mireto.realtimekit.self.SelfController
import com.mireto.realtimekit.stage.StageStatus
import com.mireto.realtimekit.utils.DeadlockDetectingMutex

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

import media.ProducerKind

// Joins and leaves the media room on the serial scope: takes the transport lock to join,
// creates consumers for the peers already in the room and resets room state on leave.
class MediaRoomController(
    currentContext: CoroutineContext,
    eventController: IInternalRealtimeKitEvents,
    private val metaController: IMetaController,
    private val selfController: () -> SelfController,
    private val participantController: () -> ParticipantController,
    private val platformUtilsProvider: IRtkPlatformUtilsProvider,
    private val sfuUtilsProvider: () -> IRtkSfuUtils
) : IRoomNodeController,
    InternalEvents {
    private val logTag = "${RtkLogger.SDK_TAG}.${RtkSFUAdapter.TAG}"
    private val serialScope = CoroutineScope(context = currentContext)
    private val internalEventEmitter: EventEmitter<InternalEvents> =
        eventController.getType(InternalEvents::class.java)

    private var roomJoined = false
    private var onceJoined = false

    private val transportMutex = DeadlockDetectingMutex()

    /**
     * Runs on the scope built from the supplied context, so join and leave share one context and
     * the join flags are read and written there.
     */
    override suspend fun joinMediaRoomExt(reconnected: Boolean) = withContext(serialScope.coroutineContext) {
        RtkLogger.info("$logTag.joinMediaRoomExt", mapOf("reconnected" to reconnected.toString()))
        val displayName = selfController().self.name
        // The transport lock covers only the join request; sharing tracks and creating consumers
        // below run after it is released.
        val mediaRoomJoinResponse = transportMutex.withLock {
            joinMediaRoomInternal(displayName)
        }

        // start sharing media tracks when already on stage
        if (selfController().self.stageStatus == StageStatus.ON_STAGE) {
            shareMediaTracksExt()
        }

        val mediaRoomPeerModels = mediaRoomJoinResponse.participants.map { it.toWebSocketMeetingPeerUser(null) }
        // Only the first pinned peer is used; null when room_state or its list is absent or empty.
        val mediaRoomPinnedPeerId = mediaRoomJoinResponse.room_state?.pinned_peer_ids?.firstOrNull()
        // Peers are registered before their producers are added in the loop below.
        participantController().handleRoomJoined(mediaRoomPeerModels)
        participantController().onPinPeer(mediaRoomPinnedPeerId)
        RtkLogger.info("$logTag.joinMediaRoomExt::creating consumers")
        for (p in mediaRoomJoinResponse.participants) {
            for (producerState in p.producer_states) {
                val producerId = ProducerId(producerState.producer_id)
                // Every kind other than AUDIO is treated as video.
                val kind = if (producerState.kind == ProducerKind.AUDIO) "audio" else "video"
                val producerAdapterState =
                    ProducerState(
                        producerId,
                        p.peer_id,
                        producerState.producing_transport_id ?: "",
                        kind,
                        producerState.pause,
                        producerState.screen_share,
                        producerState.mime_type ?: ""
                    )

                // The peer's producer state comes with the join response,
                // so we add it directly
                addProducerToParticipant(producerAdapterState)
            }
        }
        // Refreshed once, after every producer from the join response has been added.
        participantController().refreshGridParticipants()
    }

    override suspend fun leaveMediaRoomExt(state: String) = withContext(serialScope.coroutineContext) {
        RtkLogger.info("$logTag.leaveMediaRoomExt", mapOf("state" to state))
        val meetingType = metaController.meetingType
        // A livestream stageLeft emits the event and still goes on to the teardown below.
        if (state == "stageLeft" && meetingType == RtkMeetingType.LIVESTREAM) {
            internalEventEmitter.emitEvent {
                it.onLeaveMediaRoom()
            }
        }

        // A webinar stageLeft keeps the room joined and skips the teardown.
        if (state == "stageLeft" && meetingType == RtkMeetingType.WEBINAR) return@withContext

        // A "disconnected" state leaves the flags and video state untouched; teardown runs only
        // while roomJoined is true.
        if (roomJoined && state != "disconnected") {
            platformUtilsProvider.getVideoUtils().destroyAll()
            sfuUtilsProvider().leaveCall()
            onceJoined = false
            roomJoined = false
            selfController().set_socketJoined(false)
            metaController.setSocketJoined(false)
        }
    }
}
