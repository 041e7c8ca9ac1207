/*
 * Feeds recording broadcasts from the socket service into the shared RecordingController logic.
 * setupEvents registers three listeners, one per room socket event, and each listener turns its
 * event into a call on the base class: started becomes onRecordingPeerJoined, stopped becomes
 * onRecordingPeerLeft and paused becomes onRecordingPaused. Each listener catches and logs its own
 * exceptions, so a failure while decoding or handling is logged rather than thrown back into the
 * socket service.
 */
package com.mireto.realtimekit.recording

import com.mireto.realtimekit.network.IApiClient
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.socket.socketservice.RoomSocketEvent
import com.mireto.realtimekit.socket.socketservice.SocketService
import com.mireto.realtimekit.socket.socketservice.SocketServiceEventListener
import kotlinx.coroutines.CoroutineScope
import socket.recording.RecordingEvent

internal class RecordingSocketServiceController(
    apiClient: IApiClient,
    canRecord: Boolean,
    private val socket: SocketService,
    scope: CoroutineScope,
) : RecordingController(apiClient, canRecord, scope) {
    /**
     * Subscribes by the numeric id of each RoomSocketEvent and reuses the same listener objects
     * held in the fields below.
     */
    override fun setupEvents() {
        RtkLogger.info("RealtimeKitRecording::using socket-service-recording::")
        socket.subscribe(RoomSocketEvent.RECORDING_STARTED.id, onRecordingStartedBroadcast)
        socket.subscribe(RoomSocketEvent.RECORDING_STOPPED.id, onRecordingStoppedBroadcast)
        socket.subscribe(RoomSocketEvent.RECORDING_PAUSED.id, onRecordingPausedBroadcast)
    }

    // Event Listeners
    private val onRecordingStartedBroadcast =
        object : SocketServiceEventListener {
            override fun onEvent(
                event: Int,
                eventId: String?,
                payload: ByteArray?,
            ) {
                try {
                    // A null payload and an empty recording_id both yield null, so
                    // onRecordingPeerJoined receives either a non-empty id or null; a payload that
                    // fails to decode throws before that call, and the catch below logs it.
                    val recordingId =
                        payload?.let {
                            RecordingEvent.ADAPTER
                                .decode(it)
                                .recording_id
                                .takeIf { id -> id.isNotEmpty() }
                        }
                    onRecordingPeerJoined(recordingId)
                } catch (e: Exception) {
                    RtkLogger.error("RecordingController: Error in recording started broadcast", e)
                }
            }
        }

    private val onRecordingStoppedBroadcast =
        object : SocketServiceEventListener {
            override fun onEvent(
                event: Int,
                eventId: String?,
                payload: ByteArray?,
            ) {
                try {
                    // The decoded event is discarded, so decoding only checks that the payload
                    // parses: a failure throws and skips onRecordingPeerLeft, while a null payload
                    // skips decoding and still calls it.
                    payload?.let { RecordingEvent.ADAPTER.decode(it) }
                    onRecordingPeerLeft()
                } catch (e: Exception) {
                    RtkLogger.error("RecordingController: Error in recording stopped broadcast", e)
                }
            }
        }

    private val onRecordingPausedBroadcast =
        object : SocketServiceEventListener {
            override fun onEvent(
                event: Int,
                eventId: String?,
                payload: ByteArray?,
            ) {
                try {
                    // As with the stopped event, decoding only gates the call, so an unparsable
                    // payload means onRecordingPaused is never reached.
                    payload?.let { RecordingEvent.ADAPTER.decode(it) }
                    onRecordingPaused()
                } catch (e: Exception) {
                    RtkLogger.error("RecordingController: Error in recording paused broadcast", e)
                }
            }
        }
}
