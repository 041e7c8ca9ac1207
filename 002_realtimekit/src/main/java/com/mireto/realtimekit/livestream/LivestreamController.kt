/*
 * Tracks a meeting's livestream playback URL, state and viewer count from room socket events and
 * API calls. Socket messages for start, stop, error and peer count update the private fields and
 * fire events through the event controller. start() and stop() set a transitional state before
 * calling the API and roll it back if the call fails. Every state change through updateState drops
 * repeats and emits both the old and new state. Lookups of an already active stream run on a
 * dedicated single-thread scope.
 */
package com.mireto.realtimekit.livestream

import com.mireto.realtimekit.controllers.BaseController
import com.mireto.realtimekit.controllers.IControllerContainer
import com.mireto.realtimekit.events.RtkEventType
import com.mireto.realtimekit.observability.RtkLogger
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
  controllerContainer: IControllerContainer,
  private val socketService: SocketService,
) : BaseController(controllerContainer), ILivestreamController {

  /**
   * A single-thread context, so the startup URL load and handleLeaveMediaRoom run one at a time
   * against the shared fields.
   */
  private val serialScope = CoroutineScope(newSingleThreadContext("LivestreamController"))
  private var _livestreamUrl: String? = null
  private var _state: LivestreamState = LivestreamState.IDLE
  private var _viewerCount: Int = 0

  /**
   * Built anew on every read from the current fields and the meeting id.
   */
  override val livestreamData: RtkLivestreamData
    get() = RtkLivestreamData(
        playbackUrl = _livestreamUrl,
        meetingId = controllerContainer.metaController.meetingId,
        state = _state,
        viewerCount = _viewerCount,
    )

  /**
   * Registers one shared listener for all four events before loading any existing stream URL.
   */
  override fun init() {
    socketService.subscribe(RoomSocketEvent.STARTED.id, socketEventListener)
    socketService.subscribe(RoomSocketEvent.STOPPED.id, socketEventListener)
    socketService.subscribe(RoomSocketEvent.ERRORED.id, socketEventListener)
    socketService.subscribe(RoomSocketEvent.ROOM_PEER_COUNT.id, socketEventListener)

    loadLivestreamUrl()
  }

  private val socketEventListener = SocketServiceEventListener { event, _, payload ->
    if (payload == null) {
      RtkLogger.warn("RealtimeKitLivestream::socketEvent $event::received payload is null")
      return@SocketServiceEventListener
    }
    when (event) {
      RoomSocketEvent.STARTED.id -> {
        RtkLogger.info("RealtimeKitLivestream::onEvent::Started")
        val resp = LiveStreamingEvent.ADAPTER.decode(payload)
        _livestreamUrl = resp.playback_url
        updateState(LivestreamState.STREAMING)
      }

      RoomSocketEvent.STOPPED.id -> {
        RtkLogger.info("RealtimeKitLivestream::onEvent::Stopped")
        _livestreamUrl = null
        updateState(LivestreamState.IDLE)
      }

      RoomSocketEvent.ERRORED.id -> {
        RtkLogger.info("RealtimeKitLivestream::onEvent::Errored")
        // Falls back to a generic message when the payload cannot be decoded, so the error event
        // still fires.
        val errMessage = try {
          val resp = LiveStreamingEvent.ADAPTER.decode(payload)
          resp.err_message
        } catch (e: Exception) {
          "Livestream error"
        }
        _livestreamUrl = null;
        updateState(LivestreamState.IDLE)
        controllerContainer.eventController.triggerEvent(RtkEventType.OnLivestreamError(errMessage))
      }

      RoomSocketEvent.ROOM_PEER_COUNT.id -> {
        RtkLogger.info("RealtimeKitLivestream::onEvent::Room_Peer_Count")
        val resp = RoomPeerCountResponse.ADAPTER.decode(payload)
        _viewerCount = resp.count.toInt()
        controllerContainer.eventController.triggerEvent(RtkEventType.OnViewerCountUpdated(_viewerCount))
      }

      else -> Unit
    }
  }

  // Load existing active livestream if any
  private fun loadLivestreamUrl() {
    // On success the state becomes STREAMING. On failure it is set to IDLE directly, so no
    // state-change event fires.
    serialScope.launch {
      try {
        val client = controllerContainer.apiClient
        _livestreamUrl = client.getLivestreamUrl()
        updateState(LivestreamState.STREAMING)
      } catch (e: Exception) {
        _state = LivestreamState.IDLE
        RtkLogger.info("LivestreamController::loadURL::failed")
      }
    }
  }

  /**
   * Sends two requests with empty payloads; this controller subscribes to neither reply.
   */
  override suspend fun loadData() {
    socketService.send(RoomSocketEvent.GET_STAGE_PEERS.id, null)
    socketService.send(RoomSocketEvent.GET_STAGE_REQUESTS.id, null)
  }

  override suspend fun handleLeaveMediaRoom() {
    RtkLogger.info("LivestreamController.handleLeaveMediaRoom")
    // Runs on the serial scope so it cannot interleave with the startup URL load.
    withContext(serialScope.coroutineContext){
      try {
        val activeStream = getActiveLivestream()
        _livestreamUrl = activeStream.playbackUrl
        // The URL is replaced whatever the status. The state moves to STREAMING only for LIVE and
        // otherwise stays as it was.
        if(activeStream.status == "LIVE") {
          updateState(LivestreamState.STREAMING)
        }
      } catch (e: Exception) {
        RtkLogger.error("LivestreamController.handleLeaveMediaRoom", e)
      }
    }
  }

  override suspend fun start() {
    RtkLogger.info("RealtimeKitLivestream::start::")
    // STARTING is announced before the API call and goes back to IDLE on failure. On success the
    // state stays STARTING until a STARTED socket event sets STREAMING.
    updateState(LivestreamState.STARTING)
    try {
      controllerContainer.apiClient.startLivestream()
    }catch (e: Exception) {
      updateState(LivestreamState.IDLE)
      RtkLogger.error("LivestreamController::start::failed", e)
    }
  }

  override suspend fun stop() {
    RtkLogger.info("RealtimeKitLivestream::stop::")
    // Mirrors start(): STOPPING comes first and rolls back to STREAMING on failure. IDLE arrives
    // only with the STOPPED socket event.
    updateState(LivestreamState.STOPPING)
    try {
      controllerContainer.apiClient.stopLivestream()
    }catch (e: Exception) {
      updateState(LivestreamState.STREAMING)
      RtkLogger.error("LivestreamController::stop::failed", e)
    }
  }

  private fun updateState(newState: LivestreamState) {
    val old = _state
    // Repeated states are ignored, so a STOPPED event while already IDLE, for example, emits
    // nothing.
    if (old == newState) return
    _state = newState
    controllerContainer.eventController.triggerEvent(RtkEventType.OnLivestreamStateChanged(old, newState))
  }

  private suspend fun getActiveLivestream(): LivestreamResponse {
    return controllerContainer.apiClient.getActiveLivestream()
  }
}
