/*
 * Feeds recording broadcasts from the socket service into the inherited RecordingController logic.
 * There is one listener object per event. Each listener decodes a non-null payload as a
 * RecordingEvent, then calls the matching inherited hook. setupEvents must run before any of them
 * receives events, because it registers each listener under its RoomSocketEvent id.
 */
package com.mireto.realtimekit.recording

import com.mireto.realtimekit.network.ApiClient
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.socket.socketservice.RoomSocketEvent
import com.mireto.realtimekit.socket.socketservice.SocketServiceEventListener
import com.mireto.realtimekit.socket.socketservice.SockratesSocketService
import kotlinx.coroutines.CoroutineScope
import socket.recording.RecordingEvent

/**
 * This class provides socket service controller for recording.
 */
internal class RecordingSocketServiceController(
    apiClient: ApiClient,
    canRecord: Boolean,
    private val socket: SockratesSocketService,
    scope: CoroutineScope
) : RecordingController(apiClient, canRecord, scope) {

    private val onRecordingStartedBroadcast = object : SocketServiceEventListener {
        override fun onEvent(event: Int, eventId: String, payload: ByteArray?) {
            // A payload that fails to decode throws before the hook is reached, so the event is
            // logged and dropped. A null payload skips decoding and still calls the hook.
            try {
                // The decoded event is discarded; decoding only validates the bytes before the
                // hook runs.
                payload?.let { RecordingEvent.ADAPTER.decode(it) }
                onRecordingPeerJoined()
            } catch (e: Exception) {
                RtkLogger.error("RecordingController: Error in recording started broadcast", e)
            }
        }
    }

    private val onRecordingStoppedBroadcast = object : SocketServiceEventListener {
        override fun onEvent(event: Int, eventId: String, payload: ByteArray?) {
            try {
                payload?.let { RecordingEvent.ADAPTER.decode(it) }
                onRecordingPeerLeft()
            } catch (e: Exception) {
                RtkLogger.error("RecordingController: Error in recording stopped broadcast", e)
            }
        }
    }

    private val onRecordingPausedBroadcast = object : SocketServiceEventListener {
        override fun onEvent(event: Int, eventId: String, payload: ByteArray?) {
            try {
                payload?.let { RecordingEvent.ADAPTER.decode(it) }
                onRecordingPaused()
            } catch (e: Exception) {
                RtkLogger.error("RecordingController: Error in recording paused broadcast", e)
            }
        }
    }

    /**
     * Each subscription pairs one RoomSocketEvent id with the listener whose hook matches that
     * event.
     */
    override fun setupEvents() {
        RtkLogger.info("RealtimeKitRecording::using socket-service-recording::")
        socket.subscribe(RoomSocketEvent.RECORDING_STARTED.id, onRecordingStartedBroadcast)
        socket.subscribe(RoomSocketEvent.RECORDING_STOPPED.id, onRecordingStoppedBroadcast)
        socket.subscribe(RoomSocketEvent.RECORDING_PAUSED.id, onRecordingPausedBroadcast)
    }
}
