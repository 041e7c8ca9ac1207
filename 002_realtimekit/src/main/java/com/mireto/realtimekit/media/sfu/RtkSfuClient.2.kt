package com.mireto.realtimekit.media.sfu

import com.mireto.media.webrtc.SfuConnectionState
import com.mireto.media.webrtc.consumer.Consumer
import com.mireto.media.webrtc.device.Direction
import com.mireto.media.webrtc.device.MediaDevice
import com.mireto.media.webrtc.transport.Transport
import com.mireto.media.webrtc.transport.TransportOptions
import com.mireto.realtimekit.controllers.IControllerContainer
import com.mireto.realtimekit.internal.callstats.CallStats
import com.mireto.realtimekit.meta.MediaConnectionState
import com.mireto.realtimekit.meta.MediaConnectionStateProvider
import com.mireto.realtimekit.meta.TransportState
import com.mireto.realtimekit.meta.TransportType
import com.mireto.realtimekit.network.models.IceServerData
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.socket.handlers.SFUSocketHandler
import com.shepeliev.webrtckmp.IceServer
import com.shepeliev.webrtckmp.RtpTransceiverDirection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import media.edge.ConsumerToggleRequest

public class RtkSfuClient internal constructor(
    internal val socketHandler: SFUSocketHandler,
    internal val callStatsClient: CallStats,
    internal var _controllerContainer: IControllerContainer
) : IRtkSfu, MediaConnectionStateProvider {


    private val logTag = "RtkSfuClient"
    private var _device: MediaDevice? = null
    private val defScope: CoroutineScope = _controllerContainer.defScope

    internal var _sendTransport: Transport? = null
    internal var _recvTransport: Transport? = null



    private var _mediaConnectionState: MediaConnectionState = MediaConnectionState()

    private fun updateTransportState(
        transportDirection: RtpTransceiverDirection,
        hiveConnectionState: SfuConnectionState,
        transportIsReconnecting: Boolean = false,
    ) {
        // Only send-only and receive-only directions map to a transport; any other direction
        // leaves the state unchanged.
        val transportType = when (transportDirection) {
            RtpTransceiverDirection.SendOnly -> TransportType.PRODUCING
            RtpTransceiverDirection.RecvOnly -> TransportType.CONSUMING
            else -> return
        }

        val currentMediaConnectionState = mediaConnectionState
        val transportConnectionState = when (transportType) {
            TransportType.CONSUMING -> currentMediaConnectionState.consuming
            TransportType.PRODUCING -> currentMediaConnectionState.producing
        }

        // On `connected`, true only if the transport came back from `reconnecting`;
        // for any other state the previous value is kept.
        val reconnected = if (hiveConnectionState == SfuConnectionState.Connected)
            (transportConnectionState.state == TransportState.RECONNECTING)
        else
            transportConnectionState.reconnected

        // A reconnecting flag overrides the mapped SFU state, while `reconnected` is still
        // computed from the SFU state.
        val updatedTransportConnectionState = MediaConnectionState.TransportConnectionState(
            state = if (transportIsReconnecting) TransportState.RECONNECTING
            else hiveConnectionState.toTransportState(),
            reconnected = reconnected
        )

        // A new MediaConnectionState is built each time; the other direction's transport state is
        // carried over unchanged.
        val updatedMediaConnectionState = when (transportType) {
            TransportType.CONSUMING -> MediaConnectionState(
                consuming = updatedTransportConnectionState,
                producing = currentMediaConnectionState.producing
            )

            TransportType.PRODUCING -> MediaConnectionState(
                consuming = currentMediaConnectionState.consuming,
                producing = updatedTransportConnectionState
            )
        }

        _mediaConnectionState = updatedMediaConnectionState

        // The new state is stored before the callback runs, so a listener reading
        // mediaConnectionState sees the update.
        onTransportConnectionStateChanged?.invoke(
            transportType,
            updatedTransportConnectionState
        )
    }

    override suspend fun createWebRtcTransport(
        direction: Direction,
        iceServers: List<IceServerData>
    ) {
        try {
            // true if the transport for this direction is already connected
            val transportExists = when (direction) {
                Direction.RECV -> _recvTransport?.isCurrentlyConnected() ?: false
                Direction.SEND -> _sendTransport?.isCurrentlyConnected() ?: false
            }

            // Only a connected transport is reused; an existing one that is not connected is
            // replaced by a new one.
            if (transportExists) return


            // Entries with a null or blank username are dropped. A kept entry with a null
            // credential throws, and the catch below logs it.
            val hiveIceServers = iceServers
                .filter { !it.username.isNullOrBlank() }
                .map {
                    IceServer(
                        urls = listOf(it.url),
                        username = it.username!!,
                        password = it.credential!!
                    )
                }

            val transportOptions = TransportOptions(iceServers = hiveIceServers)

            val newTransport = when (direction) {
                // With no device set this throws, and the catch below logs it without creating a
                // transport.
                Direction.RECV -> _device!!.createRecvTransport(transportOptions)
                Direction.SEND -> _device!!.createSendTransport(transportOptions)
            }

            newTransport.init()

            handleTransport(newTransport, direction == Direction.RECV)
            newTransport.connect()

            // The field and call stats are set only after init() and connect() return, so a
            // failure leaves the previous transport in place.
            when (direction) {
                Direction.RECV -> {
                    callStatsClient.registerConsumingTransport(newTransport)
                    _recvTransport = newTransport
                }

                Direction.SEND -> {
                    callStatsClient.registerProducingTransport(newTransport)
                    _sendTransport = newTransport
                }
            }

            RtkLogger.debug("$logTag: ${direction.name} transport created with ID = ${newTransport.id}")

        } catch (e: Exception) {
            // Errors are logged and not rethrown, so the caller cannot tell that creation failed.
            RtkLogger.error("$logTag: Error on creating ${direction.name.lowercase()} transport: $e")
        }

    }

    override fun toggleConsumer(
        consumer: Consumer,
        mute: Boolean,
    ) {
        val logTagConsumer = this.logTag
        val muteStr = if (mute) "Pause" else "Resume"
        val platformUtils = _controllerContainer.platformUtilsProvider.platformUtils
        RtkLogger.info("$logTagConsumer::toggleConsumer::$muteStr::${consumer.id.toString()}")
        val consumerId = consumer.id
        try {
            // `action` carries `mute`, so true asks the server to pause and false to resume.
            val cRequest = ConsumerToggleRequest(consumerId = consumerId.value, action = mute)
            // The try covers only building the request and launching; errors inside the coroutine
            // are not caught here.
            defScope.launch {
                socketHandler.toggleConsumer(cRequest)
            }
        } catch (e: Exception) {
            RtkLogger.error("$logTag: Error on toggling consumer ${consumerId.toString()} (mute=${mute}): $e")
        }

        // Local pause or resume runs in its own coroutine, with no ordering against the server
        // request.
        defScope.launch {
            if (mute) {
                consumer.pause()
            } else {
                consumer.resume()
            }
        }
        platformUtils.runOnMainThread {
            getRtkMeetingInternal()?.let {
                it.participants.updateParticipantForConsumer(
                    consumerId.value,
                    mute
                )
            }
        }
    }

    override suspend fun destroyTransports() {
        _sendTransport?.let {
            RtkLogger.info("$logTag: closing send transport")
            it.close()
        }

        _recvTransport?.let {
            RtkLogger.info("$logTag: closing receive transport")
            it.close()
        }
        // Both fields are cleared only after the closes return; if close() throws, they stay set.
        _sendTransport = null
        _recvTransport = null
    }
}
