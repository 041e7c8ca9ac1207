package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.UnifiedPlan
import com.mireto.realtimekit.internal.media.webrtc.MediaNodeType
import com.mireto.realtimekit.internal.media.webrtc.SfuEmitData
import com.mireto.realtimekit.internal.media.webrtc.consumer.Consumer
import com.mireto.realtimekit.internal.media.webrtc.consumer.ConsumerId
import com.mireto.realtimekit.internal.media.webrtc.device.DeviceOptions
import com.mireto.realtimekit.internal.media.webrtc.device.Direction
import com.mireto.realtimekit.internal.media.webrtc.device.MediaDevice
import com.mireto.realtimekit.internal.media.webrtc.producer.Producer
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerId
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerType
import com.mireto.realtimekit.internal.media.webrtc.transport.Transport
import com.mireto.realtimekit.controllers.IControllerContainer
import com.mireto.realtimekit.internal.callstats.CallStats
import com.mireto.realtimekit.internal.callstats.models.AuthPayload
import com.mireto.realtimekit.media.PermissionType
import com.mireto.realtimekit.media.sfu.audio.activity.AudioActivityReporter
import com.mireto.realtimekit.meta.MediaConnectionState
import com.mireto.realtimekit.meta.MediaConnectionState.TransportConnectionState
import com.mireto.realtimekit.meta.MediaConnectionStateProvider
import com.mireto.realtimekit.meta.TransportType
import com.mireto.realtimekit.models.RtkMeetingType
import com.mireto.realtimekit.network.models.IceServerData
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.participants.RtkParticipants
import com.mireto.realtimekit.socket.handlers.SFUSocketHandler
import com.mireto.realtimekit.utils.DeadlockDetectingMutex
import com.mireto.realtimekit.utils.SynchronizedMap
import com.shepeliev.webrtckmp.AudioTrack
import com.shepeliev.webrtckmp.SessionDescription
import com.shepeliev.webrtckmp.SessionDescriptionType
import com.shepeliev.webrtckmp.VideoTrack
import com.shepeliev.webrtckmp.defaultRtpEncoding

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import media.RenegotiateRequest
import media.Target

class RtkSfuClient constructor(

    private val sfu: MediaNodeType,
    private val participants: RtkParticipants,
    controllerContainer: IControllerContainer,
    private val socketHandler: SFUSocketHandler,
    private val callStatsClient: CallStats

) : IRtkSfu,
    MediaConnectionStateProvider {

    /**
     * The node type name is put in front so logs from different SFU kinds can be told apart.
     */
    private val logTag = sfu.name + "RealtimeKitSfuClient"

    /**
     * A single thread, so work the MediaDevice runs on this scope runs one task at a time, in
     * submission order.
     */
    private val serialScope = CoroutineScope(newSingleThreadContext("RealtimeKitHive"))

    private val defScope = CoroutineScope(Dispatchers.Default)

    private val defaultRtpEncoding = defaultRtpEncoding()

    private val producersInProgress: MutableList<ProducerId> = mutableListOf()

    private val _producers = SynchronizedMap<ProducerType, Producer>()
    private val _consumers = SynchronizedMap<ConsumerId, Consumer>()

    /**
     * Takes the map lock inside runBlocking, so the calling thread blocks until the lock is free.
     * The caller gets a copy, so later changes to _producers do not show up in it.
     */
    override val producers get() = runBlocking { _producers.withLock { it.toMap() } }
    override val consumers get() = runBlocking { _consumers.withLock { it.toMap() } }

    override val sfuSocketHandler: SFUSocketHandler
        get() = socketHandler

    private var _controllerContainer: IControllerContainer = controllerContainer

    private var _mediaConnectionState = MediaConnectionState.createDefault()

    override val mediaConnectionState: MediaConnectionState
        get() = _mediaConnectionState

    private var localAudioTrack: AudioTrack? = null
    private var localVideoTrack: VideoTrack? = null

    private val observer = MutableSharedFlow<SfuEmitData>()

    private val producerCloseMutex = DeadlockDetectingMutex()

    private var _device: MediaDevice? = null

    internal var _sendTransport: Transport? = null
    internal var _recvTransport: Transport? = null

    private var onTransportConnectionStateChanged: ((TransportType, TransportConnectionState) -> Unit)? = null

    override fun getOnTransportConnectionStateChanged(): ((TransportType, TransportConnectionState) -> Unit)? = onTransportConnectionStateChanged

    override fun setOnTransportConnectionStateChanged(value: ((TransportType, TransportConnectionState) -> Unit)?) {
        onTransportConnectionStateChanged = value
    }

    internal var audioActivityReporter: AudioActivityReporter? = null

    override fun init() {

        val sfuLogger = MediaClientLogger()
        // The platform is set from the OS name before the device factory is created.
        _controllerContainer.platformUtilsProvider.mediaUtils.setPlatform(
            _controllerContainer.platformUtilsProvider.platformUtils.osName
        )

        _device = MediaDevice(
            sfu,
            DeviceOptions(
                factory = UnifiedPlan.createFactory(sfuLogger, sfu)
            ),
            serialScope,
            sfuLogger
        )

        // Call stats are authenticated with this peer id before any local track is created.
        startCallStats()

        val meetingConfig = _controllerContainer.metaController.getMeetingConfig()

        // audio, video track acquisition
        if ((
                _controllerContainer.permissionController.isPermissionGrated(PermissionType.CAMERA)
                ) &&
            (_controllerContainer.selfController.canPublishVideo()) &&
            (meetingConfig.enableVideo) &&
            (_controllerContainer.metaController.getMeetingType() != RtkMeetingType.AUDIO_ROOM)
        ) {
            // A video track is made only if camera permission is granted, video publishing is
            // allowed, video is enabled in the meeting config, and the meeting is not an
            // AUDIO_ROOM.
            RtkLogger.info("$logTag: init: creating video track")
            localVideoTrack =
                _controllerContainer.platformUtilsProvider.mediaUtils.videoTrack

            // Self holds the same track instance as localVideoTrack.
            _controllerContainer.selfController.self._videoTrack = localVideoTrack
            _controllerContainer.selfController.self._videoEnabled = true
        } else {
            RtkLogger.info("$logTag: init with no camera")
        }
        if ((
                _controllerContainer.permissionController.isPermissionGrated(PermissionType.MICROPHONE)
                ) &&
            (_controllerContainer.selfController.canPublishAudio()) &&
            meetingConfig.enableAudio
        ) {
            // Audio has no meeting-type check, so AUDIO_ROOM meetings still get a microphone
            // track.
            RtkLogger.info("$logTag: init: creating audio track")
            localAudioTrack = _controllerContainer.platformUtilsProvider.mediaUtils.createAudioTrack()
            _controllerContainer.selfController.self._audioEnabled = true
        } else {
            RtkLogger.info("$logTag: init with no microphone")
        }
    }

    private fun startCallStats() {
        callStatsClient.authenticate(AuthPayload(_controllerContainer.metaController.peerId))
        callStatsClient.startPingStats(7000L)
    }

    override fun getObserverFlow(): MutableSharedFlow<SfuEmitData> {
        return observer
    }

    /**
     * Matching ignores case, so "OFFER" and "Offer" both map to Offer. Any other string gives
     * null.
     */
    private fun stringToSessionDescriptionType(value: String): SessionDescriptionType? {
        return when (value.lowercase()) {
            "answer" -> SessionDescriptionType.Answer
            "offer" -> SessionDescriptionType.Offer
            "pranswer" -> SessionDescriptionType.Pranswer
            "rollback" -> SessionDescriptionType.Rollback
            else -> null
        }
    }

    /**
     * A null list makes this fetch ICE servers from the API first. Both transports get the same
     * list, and the send transport is created before the receive transport.
     */
    override suspend fun setupTransports(iceServers: List<IceServerData>?) {
        val resolvedIceServers = iceServers ?: _controllerContainer.apiClient.getICEServers().iceServers

        with(resolvedIceServers) {
            createWebRtcTransport(Direction.SEND, this@with)
            createWebRtcTransport(Direction.RECV, this@with)
        }
    }

    private suspend fun negotiate(transport: Transport, offer: SessionDescription): SessionDescription {
        // The answer from applying the remote offer is sent back over the socket as a SUBSCRIBER
        // description, with its type lowercased (for example "answer"). The same answer is then
        // returned to the caller.
        val resp = transport.setRemoteOffer(offer)

        // HIVE and ROOM_NODE use the local transport id, CF uses the server-side id. If the chosen
        // id is null, an empty string is sent instead.
        val id = when (sfu) {
            MediaNodeType.HIVE, MediaNodeType.ROOM_NODE -> transport.id
            MediaNodeType.CF -> transport.serverId
        } ?: ""

        val regReq = RenegotiateRequest(
                id,
            media.SessionDescription(
                Target.SUBSCRIBER,
                resp.type.toString().lowercase(),
                resp.sdp
            )
        )
        socketHandler.renegotiateSessionDescription(regReq)
        return resp
    }

    private fun handleTransport(
        transport: Transport,
        consuming: Boolean
    ) {
        transport.observer
            .onEach {
                // A new collector is built from handleTransportCollector for every emission.
                // Collection runs on defScope, not serialScope, until defScope is cancelled.
                handleTransportCollector(transport, consuming)(it)
            }
            .launchIn(defScope)
    }

}
