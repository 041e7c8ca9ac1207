/*
 * Tracks a meeting's livestream playback URL, lifecycle state and viewer count, and reports
 * changes through the event controller. init subscribes one socket listener to the started,
 * stopped, errored and peer-count events and fetches the playback URL; those socket events then
 * overwrite the shared URL, state and count fields. The room-join and leave callbacks and start
 * and stop also move the state, and state changes other than the failed-fetch reset go through
 * updateState, which emits an old/new event only when the state differs. Launched work runs on a
 * single-threaded scope, while socket callbacks and start/stop write the same fields without
 * switching to it.
 */
package com.mireto.realtimekit.livestream

import com.mireto.realtimekit.events.IEventController
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.events.RtkEventType
import com.mireto.realtimekit.meta.IMetaController
import com.mireto.realtimekit.models.RtkMeetingType
import com.mireto.realtimekit.network.IApiClient
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketStageStatus
import com.mireto.realtimekit.socket.socketservice.RoomSocketEvent
import com.mireto.realtimekit.socket.socketservice.SocketService
import com.mireto.realtimekit.socket.socketservice.SocketServiceEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withContext
import socket.livestreaming.LiveStreamingEvent
import socket.room.RoomPeerCountResponse

internal class LivestreamController(
    private val metaController: IMetaController,
    private val eventController: IEventController,
    private val apiClient: IApiClient,
    private val socketService: SocketService
) : ILivestreamController, InternalEvents {

    /**
     * One dedicated thread runs these coroutines one after another, so the URL load, the room-join
     * reload and the leave handling never overlap each other.
     */
    private val serialScope = CoroutineScope(newSingleThreadContext("LivestreamController"))

    private var _livestreamUrl: String? = null

    private var _state: LivestreamState = LivestreamState.IDLE
    private var _viewerCount: Int = 0

    /**
     * A new snapshot is built on every read, so an event carries the field values as they are when
     * it is triggered.
     */
    override val livestreamData: RtkLivestreamData
        get() = RtkLivestreamData(
            _livestreamUrl,
            metaController.meetingId,
            _state,
            _viewerCount
        )

    fun init() {
        socketService.subscribe(RoomSocketEvent.STARTED.id, socketEventListener)
        socketService.subscribe(RoomSocketEvent.STOPPED.id, socketEventListener)
        socketService.subscribe(RoomSocketEvent.ERRORED.id, socketEventListener)
        socketService.subscribe(RoomSocketEvent.ROOM_PEER_COUNT.id, socketEventListener)
        loadLivestreamUrl()
    }

    private val socketEventListener = object : SocketServiceEventListener {
        override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
            // Any event without a payload is dropped, including STOPPED, which would not otherwise
            // read it.
            if(payload == null) {
                RtkLogger.warn("RealtimeKitLivestream::socketEvent $event::received payload is null")
                return
            }
            if (event == RoomSocketEvent.STARTED.id) {
                RtkLogger.info("RealtimeKitLivestream::onEvent::Started")
                val decodedPayload = LiveStreamingEvent.ADAPTER.decode(payload)
                // The URL is set before updateState so that the state-changed event's snapshot
                // already contains it.
                _livestreamUrl = decodedPayload.playback_url
                updateState(LivestreamState.STREAMING)
            } else if (event == RoomSocketEvent.STOPPED.id) {
                RtkLogger.info("RealtimeKitLivestream::onEvent::Stopped")
                _livestreamUrl = null
                updateState(LivestreamState.IDLE)
            } else if (event == RoomSocketEvent.ERRORED.id) {
                RtkLogger.info("RealtimeKitLivestream::onEvent::Errored")
                // Falls back to a fixed message if the payload cannot be decoded, so the error
                // event is still raised.
                val errorMessage = try {
                    LiveStreamingEvent.ADAPTER.decode(payload).err_message
                } catch (e: Exception) {
                    "Livestream error"
                }
                // If the state was STREAMING, a state-changed event to IDLE fires first, then the
                // error event; the error event fires even when the state was already IDLE.
                _livestreamUrl = null
                updateState(LivestreamState.IDLE)
                eventController.triggerEvent(
                    RtkEventType.OnLivestreamError(errorMessage, livestreamData)
                )
            } else if (event == RoomSocketEvent.ROOM_PEER_COUNT.id) {
                RtkLogger.info("RealtimeKitLivestream::onEvent::Room_Peer_Count")
                val response = RoomPeerCountResponse.ADAPTER.decode(payload)
                _viewerCount = response.count.toInt()
                // Raised on every peer-count message, even when the count is unchanged.
                eventController.triggerEvent(RtkEventType.OnViewerCountUpdated(_viewerCount))
            }
        }
    }

    override fun onRoomJoined(
        peers: List<WebSocketMeetingPeerUser>,
        pinnedPeerId: String?,
        stageStatus: WebSocketStageStatus
    ) {
        // Only livestream meetings request stage data on join.
        if (metaController.meetingType != RtkMeetingType.LIVESTREAM) return

        serialScope.launch {
            loadData()
        }
    }

    override fun onLeaveMediaRoom() {
        serialScope.launch {
            handleLeaveMediaRoom()
        }
    }

    private fun loadLivestreamUrl() {
        // Fetch the playback url up front; on success the state becomes STREAMING,
        // on failure the state is reset to IDLE without emitting an event.
        serialScope.launch {
            try {
                val livestreamUrl = apiClient.getLivestreamUrl()
                _livestreamUrl = livestreamUrl
                updateState(LivestreamState.STREAMING)
            } catch (e: Exception) {
                _state = LivestreamState.IDLE
                RtkLogger.info("LivestreamController::loadURL::failed")
            }
        }
    }

    /**
     * Both requests carry no payload; any replies arrive through socket subscriptions outside this
     * listener.
     */
    override suspend fun loadData() {
        socketService.send(RoomSocketEvent.GET_STAGE_PEERS.id, null)
        socketService.send(RoomSocketEvent.GET_STAGE_REQUESTS.id, null)
    }

    override suspend fun handleLeaveMediaRoom() {
        RtkLogger.info("LivestreamController.handleLeaveMediaRoom")
        // Runs on the serial thread even when called directly, not only through onLeaveMediaRoom.
        withContext(serialScope.coroutineContext) {
            try {
                val livestreamResponse = getActiveLivestream()
                _livestreamUrl = livestreamResponse.playbackUrl
                // The URL is overwritten whatever the status, but only a LIVE status moves the
                // state to STREAMING.
                if (livestreamResponse.status == "LIVE") {
                    updateState(LivestreamState.STREAMING)
                }
            } catch (e: Exception) {
                RtkLogger.error("LivestreamController.handleLeaveMediaRoom", e)
            }
        }
    }

    override suspend fun start() {
        RtkLogger.info("RealtimeKitLivestream::start::")
        // On success the state stays STARTING until a STARTED socket event sets STREAMING; a
        // failed request returns it to IDLE.
        updateState(LivestreamState.STARTING)
        try {
            apiClient.startLivestream()
        } catch (e: Exception) {
            updateState(LivestreamState.IDLE)
            RtkLogger.error("LivestreamController::start::failed", e)
        }
    }

    override suspend fun stop() {
        RtkLogger.info("RealtimeKitLivestream::stop::")
        // On success the state stays STOPPING until a STOPPED socket event sets IDLE; on failure
        // it becomes STREAMING regardless of the state before stop.
        updateState(LivestreamState.STOPPING)
        try {
            apiClient.stopLivestream()
        } catch (e: Exception) {
            updateState(LivestreamState.STREAMING)
            RtkLogger.error("LivestreamController::stop::failed", e)
        }
    }

    private fun updateState(newState: LivestreamState) {
        val oldState = _state
        // Repeated states are ignored: a STOPPED event while already IDLE emits nothing.
        if (oldState == newState) return
        _state = newState
        eventController.triggerEvent(
            RtkEventType.OnLivestreamStateChanged(
                oldState,
                newState,
                livestreamData
            )
        )
    }

    private suspend fun getActiveLivestream() = apiClient.getActiveLivestream()
}
