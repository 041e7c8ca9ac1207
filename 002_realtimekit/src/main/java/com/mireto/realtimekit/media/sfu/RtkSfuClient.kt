/*
 * Runs the local side of a WebRTC media session against an SFU media node. It builds a media
 * device with one send and one receive transport, publishes camera, microphone and screen tracks
 * as producers keyed by ProducerType, and subscribes to remote producers as consumers keyed by
 * ConsumerId. Requests to the node go through SFUSocketHandler, and producer, consumer and
 * transport events are collected either on the single-threaded serialScope or on the
 * Dispatchers.Default defScope. init() has to run before setupTransports, because
 * createWebRtcTransport dereferences the device it creates. Producers can only be made while a
 * send transport exists and is open. Both maps are SynchronizedMaps that are read and written
 * under withLock, and the public getters hand out snapshots.
 */
package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.callstats.CallStats
import com.mireto.realtimekit.internal.callstats.models.AuthPayload
import com.mireto.realtimekit.internal.media.CodecOptions
import com.mireto.realtimekit.internal.media.UnifiedPlan
import com.mireto.realtimekit.internal.media.sdp.SdpExt
import com.mireto.realtimekit.internal.media.sdp.SdpMid
import com.mireto.realtimekit.internal.media.sdp.SdpSession
import com.mireto.realtimekit.internal.media.webrtc.MediaNodeType
import com.mireto.realtimekit.internal.media.webrtc.SfuConnectionState
import com.mireto.realtimekit.internal.media.webrtc.SfuEmitData
import com.mireto.realtimekit.internal.media.webrtc.SfuMediaEvents
import com.mireto.realtimekit.internal.media.webrtc.consumer.Consumer
import com.mireto.realtimekit.internal.media.webrtc.consumer.ConsumerCreationTaskException
import com.mireto.realtimekit.internal.media.webrtc.consumer.ConsumerId
import com.mireto.realtimekit.internal.media.webrtc.device.DeviceOptions
import com.mireto.realtimekit.internal.media.webrtc.device.Direction
import com.mireto.realtimekit.internal.media.webrtc.device.MediaDevice
import com.mireto.realtimekit.internal.media.webrtc.producer.Producer
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerId
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerOptions
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerState
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerType
import com.mireto.realtimekit.internal.media.webrtc.transport.Transport
import com.mireto.realtimekit.internal.media.webrtc.transport.TransportOptions
import com.mireto.realtimekit.media.IPermissionController
import com.mireto.realtimekit.media.PermissionType
import com.mireto.realtimekit.media.sfu.audio.activity.AudioActivityReporter
import com.mireto.realtimekit.media.sfu.audio.activity.DefaultAudioEnergyCalculator
import com.mireto.realtimekit.meta.IMetaController
import com.mireto.realtimekit.meta.MediaConnectionState
import com.mireto.realtimekit.meta.MediaConnectionState.TransportConnectionState
import com.mireto.realtimekit.meta.MediaConnectionStateProvider
import com.mireto.realtimekit.meta.TransportState
import com.mireto.realtimekit.meta.TransportType
import com.mireto.realtimekit.models.RtkMeetingType
import com.mireto.realtimekit.network.IApiClient
import com.mireto.realtimekit.network.models.IceServerData
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.participants.ParticipantController
import com.mireto.realtimekit.participants.RtkParticipants
import com.mireto.realtimekit.platform.IRtkPlatformUtils
import com.mireto.realtimekit.platform.IRtkPlatformUtilsProvider
import com.mireto.realtimekit.self.RtkSelfEventListener
import com.mireto.realtimekit.self.SelfController
import com.mireto.realtimekit.socket.handlers.SFUSocketHandler
import com.mireto.realtimekit.stage.StageStatus
import com.mireto.realtimekit.utils.DeadlockDetectingMutex
import com.mireto.realtimekit.utils.RtkUtils
import com.mireto.realtimekit.utils.SynchronizedMap
import com.shepeliev.webrtckmp.AudioTrack
import com.shepeliev.webrtckmp.IceServer
import com.shepeliev.webrtckmp.MediaStreamTrack
import com.shepeliev.webrtckmp.MediaStreamTrackKind
import com.shepeliev.webrtckmp.RtpEncodingParameters
import com.shepeliev.webrtckmp.RtpTransceiverDirection
import com.shepeliev.webrtckmp.SessionDescription
import com.shepeliev.webrtckmp.SessionDescriptionType
import com.shepeliev.webrtckmp.VideoTrack
import com.shepeliev.webrtckmp.defaultRtpEncoding
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.runBlocking
import media.RenegotiateRequest
import media.Target
import media.edge.ConsumerCloseRequest
import media.edge.ConsumerToggleRequest
import media.edge.PeerLeaveRequest
import media.edge.ProducerCloseRequest
import media.edge.ProducerToggleRequest

/**
 * Implements IRtkSfu and MediaConnectionStateProvider for one media node kind. The sfu value picks
 * per-kind behaviour in negotiate (which transport id is sent), handleProducerClose (ext-map
 * alignment for CF), shareMic (audio activity reporting for CF) and leaveCall (whether a leave
 * request is sent).
 */
internal class RtkSfuClient(
    internal val participants: RtkParticipants,
    internal val socketHandler: SFUSocketHandler,
    internal val callStatsClient: CallStats,
    private val platformUtilsProvider: IRtkPlatformUtilsProvider,
    private val metaController: IMetaController,
    private val permissionController: IPermissionController,
    private val selfController: SelfController,
    private val apiClient: IApiClient,
    internal val participantController: ParticipantController,
    // Controller builds only the Hive controllers, so the node kind defaults to HIVE.
    private val sfu: MediaNodeType = MediaNodeType.HIVE,
) : IRtkSfu,
    MediaConnectionStateProvider {

    /**
     * The node kind name is prefixed to every log line, so for example HIVE gives the tag
     * "HIVERealtimeKitSfuClient".
     */
    internal val logTag = sfu.name + "RealtimeKitSfuClient"

    /**
     * Runs on one dedicated thread, so coroutines launched here never run in parallel with each
     * other, although they can interleave at suspension points. The device, producer observers,
     * consumer event collection, producer closing and stats registration all use it.
     */
    private val serialScope = CoroutineScope(newSingleThreadContext("RealtimeKitHive"))

    /**
     * Work launched here can run in parallel with serialScope work and with itself. This includes
     * transport event handling, consumer toggle requests and completion of newly consumed
     * producers.
     */
    private val defScope = CoroutineScope(Dispatchers.Default)

    /**
     * Template whose fields are copied into every RtpEncodingParameters built by shareCam and
     * shareScreen. Only the rid, bitrate, framerate, scale or priority is overridden per layer.
     */
    private val defaultRtpEncoding = defaultRtpEncoding()

    /**
     * Remote producer ids whose consume has been requested but that do not yet show up as
     * consumed. handleNewConsumer uses it to avoid requesting the same producer twice, and
     * cleanupConsumers empties it.
     */
    private val producersInProgress: MutableList<ProducerId> = mutableListOf()

    /**
     * Holds at most one producer per ProducerType. A put for a type that is already present
     * replaces the earlier entry without closing it.
     */
    internal val _producers = SynchronizedMap<ProducerType, Producer>()
    internal val _consumers = SynchronizedMap<ConsumerId, Consumer>()

    /**
     * Blocks the calling thread until the lock is free, then returns a copy made with toMap, so
     * callers can iterate without holding the lock while the live map keeps changing.
     */
    override val producers get() = runBlocking { _producers.withLock { toMap() } }
    override val consumers get() = runBlocking { _consumers.withLock { toMap() } }

    override val sfuSocketHandler: SFUSocketHandler
        get() = socketHandler

    /**
     * updateTransportState replaces this value as a whole each time; one half is never mutated in
     * place.
     */
    private var _mediaConnectionState = MediaConnectionState.createDefault()

    override val mediaConnectionState: MediaConnectionState
        get() = _mediaConnectionState

    /**
     * Filled by init, refreshTracks and the unmute methods. getSelfTrack returns these two tracks
     * as they are.
     */
    private var localAudioTrack: AudioTrack? = null
    private var localVideoTrack: VideoTrack? = null

    /**
     * A MutableSharedFlow built with defaults has no replay and no buffer. emit therefore suspends
     * until the current subscribers take the value, and values emitted while nobody collects are
     * lost.
     */
    internal val observer = MutableSharedFlow<SfuEmitData>()

    internal val producerCloseMutex = DeadlockDetectingMutex()

    /**
     * Stays null until init() runs. createWebRtcTransport uses it with !!, so calling that first
     * throws inside its catch and no transport is created.
     */
    private var _device: MediaDevice? = null

    /**
     * Assigned only after a transport has been initialised and connected, and reset to null by
     * destroyTransports.
     */
    internal var _sendTransport: Transport? = null
    internal var _recvTransport: Transport? = null

    /**
     * Called by updateTransportState with the transport type and its new state after every change
     * it records.
     */
    override var onTransportConnectionStateChanged: ((TransportType, TransportConnectionState) -> Unit)? = null

    /**
     * Created only for the CF node kind, in shareMic. toggleProducer stops it when the MIC
     * producer pauses and starts it when the producer resumes.
     */
    internal var audioActivityReporter: AudioActivityReporter? = null

    /**
     * Prepares the device and the local tracks but creates no transports or producers. Tracks are
     * acquired only when permission, self capability and the meeting config all allow it.
     */
    override fun init() {

        // The same logger instance is given to the codec factory and to the device.
        val sfuLogger = MediaClientLogger()
        // The OS name is handed to the media utilities before the factory and any track are
        // created.
        platformUtilsProvider.mediaUtils.setPlatform(
            platformUtilsProvider.platformUtils.osName
        )

        // The device runs its work on serialScope, which is the same thread used for producer
        // observation.
        _device = MediaDevice(
            sfu,
            DeviceOptions(
                factory = UnifiedPlan.createFactory(sfuLogger, sfu)
            ),
            serialScope,
            sfuLogger
        )

        // Call stats are authenticated and started before any track exists, so they do not depend
        // on the track checks below.
        startCallStats()

        // The config is read once, and both track checks below use this copy.
        val meetingConfig = metaController.meetingConfig

        // audio, video track acquisition
        if ((
                permissionController.isPermissionGranted(PermissionType.CAMERA)
                ) &&
            (selfController.canPublishVideo()) &&
            (meetingConfig.enableVideo) &&
            (metaController.meetingType != RtkMeetingType.AUDIO_ROOM)
        ) {
            // Reached only when camera permission, canPublishVideo, enableVideo and a
            // non-audio-room meeting type all hold. An AUDIO_ROOM meeting therefore gets no camera
            // track, even with permission.
            RtkLogger.info("$logTag: init: creating video track")
            // Uses the mediaUtils.videoTrack property here, whereas refreshTracks and
            // unmuteSelfVideo call createVideoTrack.
            localVideoTrack =
                platformUtilsProvider.mediaUtils.videoTrack

            // Only self's fields are set here; no event is emitted to self listeners.
            selfController.self._videoTrack = localVideoTrack
            selfController.self._videoEnabled = true
        } else {
            RtkLogger.info("$logTag: init with no camera")
        }
        // Unlike the video check, this one has no meeting-type condition, so audio rooms can still
        // get a microphone track.
        if ((
                permissionController.isPermissionGranted(PermissionType.MICROPHONE)
                ) &&
            (selfController.canPublishAudio()) &&
            meetingConfig.enableAudio
        ) {
            RtkLogger.info("$logTag: init: creating audio track")
            // The new track is kept only in localAudioTrack. Self gets the enabled flag but no
            // audio track field.
            localAudioTrack = platformUtilsProvider.mediaUtils.createAudioTrack()
            selfController.self._audioEnabled = true
        } else {
            RtkLogger.info("$logTag: init with no microphone")
        }
    }

    private fun startCallStats() {
        // Authenticates with the local peer id before ping stats start, passing an interval of
        // 7000 ms.
        callStatsClient.authenticate(AuthPayload(metaController.peerId))
        callStatsClient.startPingStats(7000.milliseconds)
    }

    /**
     * Returns the same flow instance as observer, so anything emitted on either one reaches the
     * same collectors.
     */
    override val observerFlow: MutableSharedFlow<SfuEmitData>
        get() {
            return observer
        }

    /**
     * Matching ignores case, so "Answer" and "ANSWER" both give SessionDescriptionType.Answer. Any
     * other string gives null, which handleProducerClose turns into an exception through its !!.
     */
    internal fun stringToSessionDescriptionType(value: String): SessionDescriptionType? {
        return when (value.lowercase()) {
            "answer" -> SessionDescriptionType.Answer
            "offer" -> SessionDescriptionType.Offer
            "pranswer" -> SessionDescriptionType.Pranswer
            "rollback" -> SessionDescriptionType.Rollback
            else -> null
        }
    }

    /**
     * A null list triggers a fetch from the API client. An empty list is not null and is used as
     * is, which gives transports with no ICE servers.
     */
    override suspend fun setupTransports(iceServers: List<IceServerData>?) {
        val resolvedIceServers = iceServers ?: apiClient.getICEServers().iceServers

        // The send transport is created before the receive one. createWebRtcTransport catches its
        // own errors, so a failed send transport does not stop the receive transport from being
        // attempted.
        with(resolvedIceServers) {
            createWebRtcTransport(Direction.SEND, this@with)
            createWebRtcTransport(Direction.RECV, this@with)
        }
    }

    /**
     * Applies the node's offer to the transport, sends the resulting local description back to the
     * node as a SUBSCRIBER renegotiation, and returns that description once the socket call has
     * completed.
     */
    internal suspend fun negotiate(transport: Transport, offer: SessionDescription): SessionDescription {
        val resp = transport.setRemoteOffer(offer)

        // HIVE and ROOM_NODE identify the transport by its local id, and CF by its server id. If
        // the chosen id is null, an empty string is sent.
        val id = when (sfu) {
            MediaNodeType.HIVE, MediaNodeType.ROOM_NODE -> transport.id
            MediaNodeType.CF -> transport.serverId
        } ?: ""

        // The type's string form is lowercased, so SessionDescriptionType.Answer travels as
        // "answer", which stringToSessionDescriptionType can read back.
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

    /**
     * Collects every event of the transport on defScope and passes each one to a new
     * TransportEventHandler, together with whether the transport is the receiving one.
     */
    private fun handleTransport(
        transport: Transport,
        consuming: Boolean
    ) {
        transport.observer
            .onEach {
                // A new TransportEventHandler is built for every emission.
                // Collection runs on defScope, not serialScope, until defScope is cancelled.
                TransportEventHandler(this, transport, consuming).handle(it)
            }
            .launchIn(defScope)
    }

    /**
     * Records a new state for the producing or consuming half of the media connection and reports
     * it. Passing transportIsReconnecting forces the state to RECONNECTING, whatever
     * hiveConnectionState says.
     */
    internal fun updateTransportState(
        transportDirection: RtpTransceiverDirection,
        hiveConnectionState: SfuConnectionState,
        transportIsReconnecting: Boolean = false,
    ) {
        // SendOnly maps to PRODUCING and RecvOnly to CONSUMING. Any other direction returns at
        // once, leaving both the state and the callback untouched.
        val transportType = when (transportDirection) {
            RtpTransceiverDirection.SendOnly -> TransportType.PRODUCING
            RtpTransceiverDirection.RecvOnly -> TransportType.CONSUMING
            else -> return
        }

        // Both halves are read from one snapshot, so the half that is not being updated is copied
        // unchanged.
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

        // Example: the consuming half is RECONNECTING and Connected arrives, so it becomes
        // CONNECTED with reconnected=true. If Failed arrives later, it becomes FAILED and keeps
        // reconnected=true.
        val updatedTransportConnectionState = MediaConnectionState.TransportConnectionState(
            state = if (transportIsReconnecting) TransportState.RECONNECTING
            else hiveConnectionState.toTransportState(),
            reconnected = reconnected
        )

        // A new MediaConnectionState is built with the updated half and the other half taken from
        // the snapshot.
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

        // Listeners receive only the half that changed, not the full MediaConnectionState.
        onTransportConnectionStateChanged?.invoke(
            transportType,
            updatedTransportConnectionState
        )
    }

    /**
     * Builds, connects and stores the transport for one direction. If a transport for that
     * direction exists and is connected, nothing happens. One that exists but is not connected is
     * replaced by the new one.
     */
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

            if (transportExists) return


            // ICE entries with a null or blank username are dropped. If an entry has a username
            // but a null credential, the !! throws, the catch below logs it and this direction
            // gets no transport.
            val hiveIceServers = iceServers
                .filter { !it.username.isNullOrBlank() }
                .map {
                    // Each server entry becomes an IceServer with a single URL.
                    IceServer(
                        urls = listOf(it.url),
                        username = it.username!!,
                        password = it.credential!!
                    )
                }

            val transportOptions = TransportOptions(iceServers = hiveIceServers)

            val newTransport = when (direction) {
                // Throws when init() has not run yet, and the catch below handles it.
                Direction.RECV -> _device!!.createRecvTransport(transportOptions)
                Direction.SEND -> _device!!.createSendTransport(transportOptions)
            }

            // The transport is initialised, its event collection is set up and only then is
            // connect called.
            newTransport.init()

            handleTransport(newTransport, direction == Direction.RECV)
            newTransport.connect()

            // The field is assigned only after connect returns. If connect throws, the previous
            // transport for this direction stays in place.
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
            RtkLogger.error("$logTag: Error on creating ${direction.name.lowercase()} transport: $e")
        }

    }

    /**
     * Starts three independent steps: the socket request on defScope, the local pause or resume on
     * defScope, and the participant update on the main thread. There is no ordering between them.
     */
    override fun toggleConsumer(
        consumer: Consumer,
        mute: Boolean,
    ) {
        val logTagConsumer = this.logTag
        val muteStr = if (mute) "Pause" else "Resume"
        val platformUtils = platformUtilsProvider.platformUtils
        RtkLogger.info("$logTagConsumer::toggleConsumer::$muteStr::${consumer.id.toString()}")
        val consumerId = consumer.id
        try {
            // action carries the mute flag, so true asks the node to pause the consumer and false
            // to resume it.
            val cRequest = ConsumerToggleRequest(consumerId = consumerId.value, action = mute)
            defScope.launch {
                socketHandler.toggleConsumer(cRequest)
            }
        } catch (e: Exception) {
            RtkLogger.error("$logTag: Error on toggling consumer ${consumerId.toString()} (mute=${mute}): $e")
        }

        defScope.launch {
            if (mute) {
                consumer.pause()
            } else {
                consumer.resume()
            }
        }
        // The participant and listener updates run on the main thread through
        // toggleConsumerLambda, with muteStr passed in for logging.
        platformUtils.runOnMainThread {
            toggleConsumerLambda(consumer, mute, muteStr)
        }
    }

    /**
     * Closes send and then receive, and only afterwards clears both fields. If a close throws, the
     * fields are left set.
     */
    override suspend fun destroyTransports() {
        _sendTransport?.let {
            RtkLogger.info("$logTag: closing send transport")
            it.close()
        }

        _recvTransport?.let {
            RtkLogger.info("$logTag: closing receive transport")
            it.close()
        }
        _sendTransport = null
        _recvTransport = null
    }

    /**
     * Sends a close request carrying the local offer as PUBLISHER and passes the node's answer to
     * cb. Errors are logged. A null response throws through !! and is caught. A missing
     * description is logged and returns without calling cb.
     */
    suspend fun handleProducerClose(
        producer: Producer,
        offer: SessionDescription,
        cb: suspend (SessionDescription) -> Any?
    ) {
        try {
            val res = socketHandler.closeProducer(
                ProducerCloseRequest(
                    producer.id.value,
                    media.SessionDescription(
                        Target.PUBLISHER,
                        offer.type.toString().lowercase(),
                        offer.sdp
                    )
                )
            )!!
            // A response without a description ends the method here, so cb is not invoked.
            val description = res.description ?: run {
                RtkLogger.error("$logTag: Producer close error: SessionDescription from socket is null")
                return
            }
            // Only the CF node kind rewrites the answer's ext-map ids to match the offer; other
            // kinds use the answer as it arrived.
            val sdp =
                if (sfu == MediaNodeType.CF) alignExtMapValuesWithOffer(
                    offer.sdp,
                    description.sdp
                ) else description.sdp
            // An unrecognised type string makes the !! throw, so cb is skipped and the catch logs
            // the error.
            cb(
                SessionDescription(
                    stringToSessionDescriptionType(description.type)!!,
                    sdp
                )
            )
        } catch (e: Exception) {
            RtkLogger.error("$logTag: Producer close error", e)
        }
    }

    /**
     * collect suspends for as long as the producer's observer emits, which is why createProducer
     * launches this in serialScope and does not call it directly.
     */
    private suspend fun handleProducer(
        producerType: ProducerType,
        producer: Producer,
        onDisconnect: () -> Unit
    ) {
        producer.observer.collect(
            RtkSfuClientHandleProducerClosure2(this, producer, onDisconnect, producerType)
        )
    }

    /**
     * Produces on the send transport, starts observing the producer, stores it under producerType
     * and registers it with call stats. It returns null when there is no open send transport or
     * when produce throws.
     */
    private suspend fun createProducer(
        producerType: ProducerType,
        producerOptions: ProducerOptions,
        onDisconnect: () -> Unit
    ): Producer? {
        RtkLogger.info("$logTag::createProducer::${producerType.name}")
        // Checks that a send transport exists and has not been closed. Otherwise the log and null
        // return at the end are reached.
        if (_sendTransport != null && !_sendTransport!!.closed) {
            return try {
                val producer = _sendTransport!!.produce(producerOptions)
                RtkLogger.info("$logTag: got producer, ${producer.kind}")

                // observe this producer's events for its lifetime
                serialScope.launch { handleProducer(producerType, producer, onDisconnect) }

                // Storing replaces any earlier producer of the same type in the map; that earlier
                // producer is not closed here.
                _producers.withLock {
                    put(producerType, producer)
                }
                callStatsClient.registerProducer(producer)

                // For a screen share, self is told the screen share started. If the track is not a
                // VideoTrack, the safe cast passes null.
                if (producer.appData?.get("screenShare") == true) {
                    selfController.onScreenShareStarted(producer.track as? VideoTrack)
                }
                producer
            } catch (e: Exception) {
                RtkLogger.error("$logTag: Create Producer Error for $producerType", e)
                null
            }
        }
        // Reached only when the send transport is missing or closed, because both branches of the
        // try return.
        RtkLogger.info("$logTag: cannot create producer, transport closed")
        return null
    }

    /**
     * Removes the producer from the map right away, blocking the caller through runBlocking, and
     * closes it later on serialScope. A new producer of the same type can therefore be stored
     * before the old one has finished closing.
     */
    override fun removeProducer(type: ProducerType, stopTracks: Boolean?) {
        RtkLogger.info("$logTag::removeProducer::$type::stopTrack? $stopTracks")

        val producer = runBlocking { _producers.withLock { remove(type) } }

        if (producer == null) {
            RtkLogger.info("$logTag: Producer type = $type not found")
        } else {
            // Only an explicit true stops the track. Both false and null leave it running, for
            // reuse or for another producer.
            if (stopTracks == true) {
                producer.track.stop()
            }

            serialScope.launch {
                producer.close()
            }
        }
    }

    /**
     * Recreates the camera and screen video producers from the given tracks, keeping the tracks
     * themselves running (stopTracks=false). Screen audio is not recreated because audioTrack is
     * passed as null.
     */
    override suspend fun resetVideoProducers(
        videoTrack: MediaStreamTrack?,
        screenShareTrack: MediaStreamTrack?,
    ) {
        RtkLogger.info("$logTag::resetVideoProducers::")
        if (videoTrack != null) {
            removeProducer(ProducerType.CAM, false)
            shareCam(videoTrack)
        }

        if (screenShareTrack != null) {
            removeProducer(ProducerType.SCREENSHARE_VIDEO, false)
            shareScreen(videoTrack = screenShareTrack, audioTrack = null)
        }
    }

    /**
     * Looks the producer up by its type field rather than by map key. Nothing happens when it is
     * missing or already in the requested state. Otherwise the producer is changed locally first,
     * then the activity reporter, and the node is told last.
     */
    private suspend fun toggleProducer(type: ProducerType, pause: Boolean) {
        RtkLogger.info("$logTag::toggleProducer::$type::pause=$pause")
        val action = if (pause) "pause" else "resume"
        val producer = _producers.withLock {
            values.find { it.type == type }
        }
        if (producer == null) {
            RtkLogger.info("$logTag: $action: could not find ${type.name} producer")
            return
        }
        if (pause) {
            if (producer.paused) {
                RtkLogger.info("$logTag: $action: ${type.name} producer already paused")
                return
            }
            producer.pause()
        } else {
            if (!producer.paused) {
                RtkLogger.info("$logTag: $action: ${type.name} producer already resumed")
                return
            }
            producer.resume()
        }
        // For the microphone, activity reporting follows the producer, stopping on pause and
        // starting on resume.
        if (type == ProducerType.MIC) {
            if (pause) audioActivityReporter?.stop() else audioActivityReporter?.start()
        }
        val toggleProducerRequest = ProducerToggleRequest(
            producerId = producer.id.value,
            paused = pause
        )
        // The request is sent only after the local pause or resume succeeded. If that throws, the
        // node is not informed.
        socketHandler.toggleProducer(toggleProducerRequest)
    }

    override suspend fun pauseCam() {
        toggleProducer(ProducerType.CAM, pause = true)
    }

    override suspend fun resumeCam() {
        toggleProducer(ProducerType.CAM, pause = false)
    }

    override suspend fun pauseMic() {
        toggleProducer(ProducerType.MIC, pause = true)
    }

    override suspend fun resumeMic() {
        toggleProducer(ProducerType.MIC, pause = false)
    }

    /**
     * Passing null as stopTracks leaves the camera track running after the producer is removed.
     */
    override fun disableCam() {
        RtkLogger.info("$logTag::disableCam::")
        removeProducer(ProducerType.CAM, null)
    }

    override fun disableMic() {
        RtkLogger.info("$logTag::disableMic::")
        removeProducer(ProducerType.MIC, null)
    }

    /**
     * Both screen share producers are removed, and each one is looked up and closed on its own.
     */
    override fun disableScreenShare() {
        RtkLogger.info("$logTag::disableScreenShare::")
        removeProducer(ProducerType.SCREENSHARE_VIDEO, null)
        removeProducer(ProducerType.SCREENSHARE_AUDIO, null)
    }

    /**
     * Swaps the track on an existing producer without renegotiating or notifying the node. A
     * missing producer is only logged.
     */
    override suspend fun replaceTrack(type: ProducerType, track: MediaStreamTrack) {
        RtkLogger.info("$logTag::replaceTrack::$track")
        val producer = _producers.withLock {
            values.find { it.type == type }
        }
        if (producer == null) {
            RtkLogger.info("$logTag: ReplaceTrack: Producer type = $type not found")
            return
        }
        producer.replaceTrack(track)
        RtkLogger.info("$logTag: Track replaced with id = ${track.id} on producer $type")
    }

    /**
     * Collects the consumer's events on serialScope for its lifetime. Only Close is acted on, and
     * it runs handleCloseConsumer.
     */
    private fun handleConsumer(consumer: Consumer) {
        RtkLogger.info("$logTag::handleConsumer::${consumer.kind.name}")
        consumer.observer.onEach {
            when (it.event) {
                is SfuMediaEvents.Close -> {
                    handleCloseConsumer(consumerId = consumer.id)
                }

                else -> {
                    // Other consumer events are ignored
                }
            }
        }.launchIn(serialScope)
    }

  // Methods to handle various events
  private suspend fun handleCloseConsumer(consumerId: ConsumerId): Unit =
    _consumers.withLock { HandleCloseConsumerLookup(consumerId.value)(this) }?.let { consumer ->
      participants.joined.find { it.id == consumer.peerId }?.let { participant ->
        if (consumer.appData?.get("screenShare") == true) {
          // A screen-share video consumer clears the participant's screen share track and reports
          // the screen share as ended. A screen-share audio consumer falls through without any
          // participant update.
          if (consumer.kind == MediaStreamTrackKind.Video) {
            // Looks the participant up again by id. If it has left in the meantime, return exits
            // handleCloseConsumer before the consumer is removed from _consumers below.
            participants.joined.find { it.id == participant.id }
              ?.let { screenSharePeer ->
                screenSharePeer._screenShareTrack = null
                participantController.onPeerScreenSharedEnded(screenSharePeer)
              }
              ?: return
          }
        }
        else {
          // Camera video consumers report the participant's video as muted, and any other kind
          // reports audio muted by participant id.
          if (consumer.kind == MediaStreamTrackKind.Video) {
            participantController.onParticipantVideoMuted(participant)
          } else {
            participantController.onPeerAudioMuted(
                participant.id
            )
          }
        }
        // The map is locked a second time for removal, so the lock is not held while participant
        // callbacks run.
        _consumers.withLock { HandleCloseConsumerRemover(consumer)(this) }
        // The block ends with Unit so that let yields a non-null value. The elvis warning below is
        // then logged only when no participant was found.
        Unit
      } ?: RtkLogger.warn("$logTag::handleCloseConsumer::No participant found for consumer id $consumerId")
    } ?: RtkLogger.warn("$logTag::handleCloseConsumer::No consumer found for $consumerId")


  /**
   * A null consumer is ignored. Otherwise stats registration is started on serialScope, event
   * collection begins, and the map is then updated under its lock, blocking the caller until that
   * is done.
   */
  internal fun initConsumer(consumer: Consumer?): Unit = consumer?.let {
    RtkLogger.info("$logTag::initConsumer::${it.kind.name}")
    serialScope.launch {
      callStatsClient.registerConsumer(it)
    }
    // Event collection is attached before the consumer is stored, so a Close that arrives early
    // can still run handleCloseConsumer. That method then finds no entry and only logs a warning.
    handleConsumer(it)
    runBlocking {
      _consumers.withLock { RtkSfuClientInitConsumerClosure2x1(it)(this) }
    }
  } ?: Unit

  /**
   * Does nothing without an open receive transport. Otherwise it drops producers that are already
   * consumed or in flight, marks the rest as in progress and asks the transport to consume them.
   * Example: for A, B and C where A is consumed and B is in progress, only C is requested, and
   * in-progress ends as B and C.
   */
  override suspend fun handleNewConsumer(producers: List<ProducerState>) = _recvTransport?.let { recvTransport ->
    if (recvTransport.closed) return@let
    // The value computed under the lock is used below as a collection of producer ids to compare
    // with each ProducerState's producerId.
    val alreadyConsumedProducers = _consumers.withLock { RtkSfuClientHandleNewConsumerAlreadyConsumedProducersClosure()(this) }
    // Ids that now appear as consumed stop counting as in progress, which keeps the list from
    // growing with finished requests.
    producersInProgress.removeAll { alreadyConsumedProducers.contains(it) }
    val newProducers = producers.filterNot { producersInProgress.contains(it.producerId) }
      .filterNot {
        alreadyConsumedProducers.contains(
          it.producerId
        )
      }

    // When every offered producer is filtered out, nothing is requested from the transport.
    if (newProducers.isEmpty()) {
      RtkLogger.info("$logTag::handleNewConsumer::No new producers to consume")
      return@let
    }
    // The ids are marked before consume is called, so a call overlapping this one skips them.
    producersInProgress.addAll(newProducers.map { it.producerId })

    try {
      // Each returned deferred is completed on defScope by its own launched closure, so this call
      // does not wait for the consumers to be created.
      val consumers: List<CompletableDeferred<Consumer>> =
        _recvTransport!!.consume(newProducers)
      consumers.forEach { defConsumer ->
        defScope.launch(block = RtkSfuClientHandleNewConsumerClosure4x1(defConsumer, this@RtkSfuClient))
      }
    } catch (e: Exception) {
      // Only a ConsumerCreationTaskException is retried, once and only for that task, and the
      // first retried result is awaited and initialised here. Anything else is only logged.
      when (e) {
        is ConsumerCreationTaskException -> {
          // Retry the failed creation task once and wait for its result
          val retryConsumer = _recvTransport!!.retryFailedConsumerCreationTasks(listOf(e)).first()
          try {
            initConsumer(retryConsumer.await())
          } catch (retryError: Exception) {
            when (retryError) {
              is ConsumerCreationTaskException ->
                RtkLogger.error("$logTag: Failed to complete consumer creation task again", retryError)
              else -> RtkLogger.error("$logTag: Unknown error on creating consumer", retryError)
            }
          }
        }
        else -> RtkLogger.error("$logTag: Unknown error on creating consumer", e)
      }
    }
    // The explicit Unit keeps let non-null, so the trailing elvis only applies when there is no
    // receive transport.
    Unit
  } ?: Unit

    /**
     * Wraps the id in a one-element list, so a single close follows the same path as a batch.
     */
    override suspend fun closeConsumer(
        consumerId: ConsumerId,
        force: Boolean?,
    ) {
        RtkLogger.info("$logTag::closeConsumer::${consumerId.toString()}")
        closeConsumers(listOf(consumerId), force)
    }

    /**
     * Asks the node to close every known consumer in one request, then closes them locally. Ids
     * not found in the map are skipped. When the request fails, the local close happens only when
     * force is true.
     */
    override suspend fun closeConsumers(
        consumerIds: List<ConsumerId>,
        force: Boolean?,
    ) {
        RtkLogger.info("$logTag::closeConsumers::")
        // Collect the ids of consumers that are still known
        val availableConsumerIds = mutableListOf<ConsumerId>()

        for (consumerId in consumerIds) {
            val consumer = _consumers.withLock { get(consumerId) }
            if (consumer == null) {
                RtkLogger.info("$logTag: CloseConsumer: Consumer Id = ${consumerId.toString()} not found")
                continue
            }
            availableConsumerIds.add(consumerId)
        }

        // Starts as true, so a successful request, or no known ids at all, leads to the local
        // close loop.
        var shouldClose = true
        val closeConsumersMutex = DeadlockDetectingMutex()
        try {
            if (availableConsumerIds.isNotEmpty()) {
                val consumerIdValues = availableConsumerIds.map { it.value }
                val closeRequest = ConsumerCloseRequest(consumerIdValues)
                closeConsumersMutex.withLock {
                    socketHandler.closeConsumer(closeRequest)
                }
            }
        } catch (e: Exception) {
            RtkLogger.info("$logTag: Error on Closing Consumer: $e")
            // On failure the consumers are only closed locally when forced
            shouldClose = (force == true)
        }

        if (!shouldClose) {
            return
        }

        // Each consumer is looked up again, so one that was removed while the request was in
        // flight is skipped.
        for (consumerId in availableConsumerIds) {
            val consumer = _consumers.withLock { get(consumerId) }
            consumer?.close("Manually closed")
        }
    }

    /**
     * Clears the in-progress ids, then force-closes either every consumer of the given peer or,
     * when peerId is null, all consumers. Force means the local close happens even if the socket
     * request fails.
     */
    override suspend fun cleanupConsumers(peerId: String?) {
        RtkLogger.info("$logTag::cleanupConsumers::${peerId}")
        producersInProgress.clear()
        val consumers =
            _consumers.withLock {
                when {
                    // Example: for peerId "p1", only keys whose consumer has peerId "p1" are kept.
                    // Keys whose entry is missing give a null peerId and are excluded.
                    peerId != null -> keys.filter { this[it]?.peerId == peerId }
                    else -> keys.toList()
                }
            }
        closeConsumers(consumers, true)
    }

    /**
     * Works only on the local map under its lock and sends no close request to the node, unlike
     * cleanupConsumers.
     */
    override suspend fun destroyConsumers() {
        RtkLogger.info("$logTag::destroyConsumers::")
        _consumers.withLock { DestroyConsumersCloser()(this) }
        RtkLogger.info("$logTag::destroyConsumers")
    }

    /**
     * Replaces both local tracks with newly created ones. Self, existing producers and the earlier
     * tracks are left as they are.
     */
    override suspend fun refreshTracks() {
        RtkLogger.info("$logTag::refreshTracks::")

        localAudioTrack = platformUtilsProvider.mediaUtils.createAudioTrack()
        localVideoTrack = platformUtilsProvider.mediaUtils.createVideoTrack()
    }

    /**
     * Publishes the camera. Nothing happens for a null track or a meeting type without video
     * production. An open CAM producer gets the new track and is resumed. A closed one is removed
     * and a new producer is built, with simulcast layers chosen by capture width.
     */
    override suspend fun shareCam(
        videoTrack: MediaStreamTrack?,
    ) {
        RtkLogger.info("$logTag::shareCam::")

        if (videoTrack == null) {
            return
        }
        if (!RtkUtils.getSupportsVideoProduction(metaController.meetingType)) {
            return
        }

        // Checks for a CAM entry and then reads it in a second, separate lock acquisition.
        if (_producers.withLock {
                this[ProducerType.CAM] != null
            } == true) {
            val camProducer = _producers.withLock {
                this[ProducerType.CAM]
            }

            // A closed producer is removed with stopTracks null, so the camera track keeps running
            // and a new producer is created below.
            if (camProducer?.closed!!) {
                removeProducer(ProducerType.CAM, null)
            } else {
                camProducer.replaceTrack(videoTrack)

                // Resume the cam producer after replacing its track
                resumeCam()
                return
            }
        }

        // Simulcast depends on self's video permission. When it is off, the single encoding built
        // below is used.
        val isSimulcastEnabled = selfController.self.permissions.media.video.simulcast
        val simulcastEncodings: MutableList<RtpEncodingParameters> = mutableListOf()

        if (isSimulcastEnabled) {

            when (platformUtilsProvider.mediaUtils.videoWidth) {
                // A 320-pixel capture gets only the "q" layer at 250 kbps, with the default scale.
                320 -> {
                    simulcastEncodings.add(
                        RtpEncodingParameters(
                            rid = "q",
                            active = true,
                            bitratePriority = defaultRtpEncoding.bitratePriority,
                            networkPriority = defaultRtpEncoding.networkPriority,
                            maxBitrateBps = 250_000,
                            minBitrateBps = defaultRtpEncoding.minBitrateBps,
                            maxFramerate = 30,
                            numTemporalLayers = defaultRtpEncoding.numTemporalLayers,
                            scaleResolutionDownBy = defaultRtpEncoding.scaleResolutionDownBy,
                            ssrc = defaultRtpEncoding.ssrc,
                        )
                    )
                }

                // A 640-pixel capture gets "h" at 750 kbps at full size and "q" at 250 kbps scaled
                // down by 2, which is 320 pixels wide.
                640 -> {
                    simulcastEncodings.add(
                        RtpEncodingParameters(
                            rid = "h",
                            active = true,
                            bitratePriority = defaultRtpEncoding.bitratePriority,
                            networkPriority = defaultRtpEncoding.networkPriority,
                            maxBitrateBps = 750_000,
                            minBitrateBps = defaultRtpEncoding.minBitrateBps,
                            maxFramerate = 30,
                            numTemporalLayers = defaultRtpEncoding.numTemporalLayers,
                            scaleResolutionDownBy = defaultRtpEncoding.scaleResolutionDownBy,
                            ssrc = defaultRtpEncoding.ssrc,
                        )
                    )

                    simulcastEncodings.add(
                        RtpEncodingParameters(
                            rid = "q",
                            active = true,
                            bitratePriority = defaultRtpEncoding.bitratePriority,
                            networkPriority = defaultRtpEncoding.networkPriority,
                            maxBitrateBps = 250_000,
                            minBitrateBps = defaultRtpEncoding.minBitrateBps,
                            maxFramerate = 30,
                            numTemporalLayers = defaultRtpEncoding.numTemporalLayers,
                            scaleResolutionDownBy = 2.0,
                            ssrc = defaultRtpEncoding.ssrc,
                        )
                    )
                }

                // A 1280-pixel capture gets three layers: "f" at 1.5 Mbps full size, "h" at 750
                // kbps scaled by 2 (640 wide) and "q" at 250 kbps scaled by 4 (320 wide).
                1280 -> {
                    simulcastEncodings.add(
                        RtpEncodingParameters(
                            rid = "f",
                            active = true,
                            bitratePriority = defaultRtpEncoding.bitratePriority,
                            networkPriority = defaultRtpEncoding.networkPriority,
                            maxBitrateBps = 1_500_000,
                            minBitrateBps = defaultRtpEncoding.minBitrateBps,
                            maxFramerate = 30,
                            numTemporalLayers = defaultRtpEncoding.numTemporalLayers,
                            scaleResolutionDownBy = defaultRtpEncoding.scaleResolutionDownBy,
                            ssrc = defaultRtpEncoding.ssrc,
                        )
                    )

                    simulcastEncodings.add(
                        RtpEncodingParameters(
                            rid = "h",
                            active = true,
                            bitratePriority = defaultRtpEncoding.bitratePriority,
                            networkPriority = defaultRtpEncoding.networkPriority,
                            maxBitrateBps = 750_000,
                            minBitrateBps = defaultRtpEncoding.minBitrateBps,
                            maxFramerate = 30,
                            numTemporalLayers = defaultRtpEncoding.numTemporalLayers,
                            scaleResolutionDownBy = 2.0,
                            ssrc = defaultRtpEncoding.ssrc,
                        )
                    )

                    simulcastEncodings.add(
                        RtpEncodingParameters(
                            rid = "q",
                            active = true,
                            bitratePriority = defaultRtpEncoding.bitratePriority,
                            networkPriority = defaultRtpEncoding.networkPriority,
                            maxBitrateBps = 250_000,
                            minBitrateBps = defaultRtpEncoding.minBitrateBps,
                            maxFramerate = 30,
                            numTemporalLayers = defaultRtpEncoding.numTemporalLayers,
                            scaleResolutionDownBy = 4.0,
                            ssrc = defaultRtpEncoding.ssrc,
                        )
                    )
                }

                else -> {
                    // Any other width falls back to a single "q" layer at 250 kbps, with the
                    // default scale.
                    simulcastEncodings.add(
                        RtpEncodingParameters(
                            rid = "q",
                            active = true,
                            bitratePriority = defaultRtpEncoding.bitratePriority,
                            networkPriority = defaultRtpEncoding.networkPriority,
                            maxBitrateBps = 250_000,
                            minBitrateBps = defaultRtpEncoding.minBitrateBps,
                            maxFramerate = 30,
                            numTemporalLayers = defaultRtpEncoding.numTemporalLayers,
                            scaleResolutionDownBy = defaultRtpEncoding.scaleResolutionDownBy,
                            ssrc = defaultRtpEncoding.ssrc,
                        )
                    )
                }
            }
        }
        // Used only when simulcast is off. It is the default encoding forced active, with no
        // downscaling.
        val nonSimulcastEncoding = RtpEncodingParameters(
            rid = defaultRtpEncoding.rid,
            active = true,
            bitratePriority = defaultRtpEncoding.bitratePriority,
            networkPriority = defaultRtpEncoding.networkPriority,
            maxBitrateBps = defaultRtpEncoding.maxBitrateBps,
            minBitrateBps = defaultRtpEncoding.minBitrateBps,
            maxFramerate = defaultRtpEncoding.maxFramerate,
            numTemporalLayers = defaultRtpEncoding.numTemporalLayers,
            scaleResolutionDownBy = 1.0,
            ssrc = defaultRtpEncoding.ssrc,
        )

        // Create a type CAM and track producer options
        val producerOptions = ProducerOptions(
            track = videoTrack,
            stream = platformUtilsProvider.mediaUtils.videoStream!!,
            encodings = if (isSimulcastEnabled) simulcastEncodings else listOf(nonSimulcastEncoding),
            codecOptions = listOf(CodecOptions("VP8", null)),
            disableTrackOnPause = false,
            zeroRtpOnPause = null,
            stopTracks = null,
            appData = mapOf("screenShare" to false)
        )

        // Create Producer and produce on SFU
        createProducer(ProducerType.CAM, producerOptions) {
            // The disconnect callback is not suspending, so runBlocking holds the calling thread
            // until the closure finishes.
            runBlocking(block = RtkSfuClientShareCamOnDisconnectClosure1x1(this@RtkSfuClient))
        }

        // update self object with relevant `videoEnabled` and `videoTrack` info and emit events to self listeners.
        selfController.self._videoEnabled = true
        // self's video track is taken from localVideoTrack, and self's flags are set whether or
        // not createProducer returned a producer.
        selfController.self._videoTrack = localVideoTrack
        // Listeners are told video is on through onVideoUpdate(true).
        selfController.emitEvent {
            shareCamLambda(this)
        }
    }

    /**
     * Publishes screen video, and then screen audio if an audio track is given. A null video track
     * publishes nothing, and there is no meeting-type check here.
     */
    override suspend fun shareScreen(
        videoTrack: MediaStreamTrack?,
        audioTrack: MediaStreamTrack?,
    ) {
        RtkLogger.info("$logTag: shareScreen")
        if (videoTrack == null) {
            return
        }

        // Create a type Screenshare Video and produce on SFU.
        createProducer(
            producerType = ProducerType.SCREENSHARE_VIDEO,
            producerOptions = ProducerOptions(
                track = videoTrack,
                stream = platformUtilsProvider.mediaUtils.videoStream!!,
                encodings = null,
                codecOptions = listOf(CodecOptions("VP8", null)),
                disableTrackOnPause = false,
                zeroRtpOnPause = null,
                stopTracks = null,
                appData = mapOf("screenShare" to true)
            ),
            onDisconnect = {
                // Only the screen video producer disables the screen share on close; the
                // screen audio producer below passes an empty onDisconnect.
                runBlocking(block = RtkSfuClientShareScreenVideoOnDisconnectClosure1x1(this@RtkSfuClient))
            }
        )
        // Without an audio track, only the screen video producer is created.
        if (audioTrack == null)
            return

        // Create a type Screenshare Audio and produce on SFU.
        createProducer(
            producerType = ProducerType.SCREENSHARE_AUDIO,
            producerOptions = ProducerOptions(
                track = audioTrack,
                stream = platformUtilsProvider.mediaUtils.audioStream!!,
                encodings = listOf(
                    RtpEncodingParameters(
                        rid = defaultRtpEncoding.rid,
                        active = defaultRtpEncoding.active,
                        bitratePriority = 4.0,
                        networkPriority = defaultRtpEncoding.networkPriority,
                        maxBitrateBps = defaultRtpEncoding.maxBitrateBps,
                        minBitrateBps = defaultRtpEncoding.minBitrateBps,
                        maxFramerate = defaultRtpEncoding.maxFramerate,
                        numTemporalLayers = defaultRtpEncoding.numTemporalLayers,
                        scaleResolutionDownBy = defaultRtpEncoding.scaleResolutionDownBy,
                        ssrc = defaultRtpEncoding.ssrc,
                    )
                ),
                codecOptions = listOf(CodecOptions("opus", null)),
                disableTrackOnPause = false,
                zeroRtpOnPause = null,
                stopTracks = null,
                appData = mapOf("screenShare" to true)
            ),
            onDisconnect = {}
        )
    }

    /**
     * Publishes the microphone. A null track or a meeting type without audio returns early. An
     * open MIC producer gets the new track and is resumed. A closed one is removed and replaced by
     * a new producer. For CF, an audio activity reporter is tied to the producer's id and track.
     */
    override suspend fun shareMic(audioTrack: MediaStreamTrack?) {
        RtkLogger.info("$logTag: shareMic")
        if (audioTrack == null) {
            return
        }

        // Captured here so it can be passed to createAudioActivityReporter for the samples
        // provider and the voice activity detector.
        val platformUtils = platformUtilsProvider.platformUtils

        if (!RtkUtils.getSupportsAudioProduction(metaController.meetingType)) {
            return
        }

        // True whenever a MIC entry exists, open or closed. The closed case is split off below.
        val shouldResumeIfPaused = _producers.withLock {
            containsKey(ProducerType.MIC)
        }

        if (shouldResumeIfPaused) {
            RtkLogger.info("$logTag: Mic producer already exists")

            val producer = _producers.withLock {
                get(ProducerType.MIC)
            }
            if (producer?.closed!!) {
                // A closed producer cannot be reused, so it is dropped and a new one is created below
                removeProducer(ProducerType.MIC, false)
            } else {
                producer.replaceTrack(audioTrack)
                // The old reporter is stopped before it is replaced, so two reporters never run
                // against the same producer.
                if (sfu == MediaNodeType.CF) {
                    audioActivityReporter?.stop()
                    audioActivityReporter = createAudioActivityReporter(
                        producer.id.value,
                        audioTrack,
                        sfuSocketHandler,
                        platformUtils,
                        serialScope,
                    )
                    // Starts reporting only if the producer is already live. For a paused
                    // producer, resumeMic below resumes it and toggleProducer starts the reporter.
                    if (!producer.paused) audioActivityReporter?.start()
                }
                resumeMic()
                return
            }
        }

        // Runs after the mic producer closed: the mic is disabled and its activity reporter
        // dropped. runBlocking bridges the non-suspend callback to the suspend closure.
        val onDisconnect: (() -> Unit) = {
            runBlocking(block = RtkSfuClientShareMicOnDisconnectClosure1x1(this@RtkSfuClient))
        }

        val opusCodecOptions = listOf(
            CodecOptions("opus", null),
        )

        // Given positionally: no explicit encodings, opus codec, disableTrackOnPause false, and
        // null appData. createProducer's screen-share check is therefore false for this producer.
        val audioProducerOpts = ProducerOptions(
            audioTrack,
            platformUtilsProvider.mediaUtils.audioStream!!,
            null,
            opusCodecOptions,
            false,
            null,
            null,
            null,
        )
        RtkLogger.info("$logTag: creating mic producer")
        val audioProducer = createProducer(ProducerType.MIC, audioProducerOpts, onDisconnect)
        // Only CF gets activity reporting, and only when createProducer actually returned a
        // producer.
        if (sfu == MediaNodeType.CF && audioProducer != null) {
            audioActivityReporter?.stop()
            audioActivityReporter = createAudioActivityReporter(
                audioProducer.id.value,
                audioTrack,
                sfuSocketHandler,
                platformUtils,
                serialScope,
            )
            audioActivityReporter?.start()
        }
        RtkLogger.info("$logTag: Successfully created mic producer")
    }

    /**
     * Returns the local tracks as they currently are; either one can be null when it was never
     * created.
     */
    override fun getSelfTrack(): Pair<AudioTrack?, VideoTrack?> {
        return localAudioTrack to localVideoTrack
    }

    // For muting/unmuting
    override suspend fun muteSelfAudio(): Boolean {
        RtkLogger.info("$logTag::muteSelfAudio::")

        // Returns false only when something below throws. Every other path returns true.
        return try {
            // Before the room is joined, only self's state changes below. Neither the producer nor
            // the local audio track is touched.
            if (!selfController._roomJoined) {
                RtkLogger.info("$logTag: ${"Room not joined, not pausing mic producer"}")
            } else {
                // pauseMic is a no-op when no MIC producer exists or it is already paused, but the
                // stats event is still sent.
                pauseMic()
                callStatsClient.sendAudioToggleEvent(on = false)
            }

            // Self state, the listener event and the participant update happen whether or not the
            // producer was paused.
            selfController.self._audioEnabled = false
            selfController.emitEvent { muteSelfAudioLambda(this) }
            participantController.onAudioUpdate(selfController.self)
            true
        } catch (e: Exception) {
            RtkLogger.error("$logTag: ${"Error on muting self audio"}", e)
            false
        }
    }

    /**
     * Makes sure a local audio track exists and is enabled, then creates or resumes the MIC
     * producer only when publishing is allowed. Self is marked as audio-enabled in every case that
     * does not throw.
     */
    override suspend fun unmuteSelfAudio(): Boolean {
        RtkLogger.info("$logTag: unmuteSelfAudio")
        return try {
            if (localAudioTrack == null) {
                localAudioTrack = platformUtilsProvider.mediaUtils.createAudioTrack()
            }

            localAudioTrack!!.enabled = true

            if (!canPublishAudio()) {
                RtkLogger.info("$logTag: ${"Not allowed to publish, skipping mic producer create/resume"}")
            } else {
                // Checks only whether a MIC key exists. A present but closed producer goes through
                // resumeMic, not shareMic.
                val shouldResumeIfPaused = _producers.withLock {
                    containsKey(ProducerType.MIC)
                }

                if (!shouldResumeIfPaused) {
                    // Launched rather than awaited, so this method returns before the mic producer
                    // exists and shareMic errors do not reach the catch below.
                    serialScope.launch {
                        shareMic(this@RtkSfuClient.localAudioTrack)
                    }
                } else {
                    resumeMic()
                }

                callStatsClient.sendAudioToggleEvent(on = true)
            }

            selfController.self._audioEnabled = true
            selfController.emitEvent { unmuteSelfAudioLambda(this) }
            participantController.onAudioUpdate(selfController.self)
            true
        } catch (e: Exception) {
            RtkLogger.error("$logTag: ${"Error on unmuting self audio"}", e)
            false
        }
    }

    override suspend fun muteSelfVideo(): Boolean {
        RtkLogger.info("$logTag::muteSelfVideo::")
        return try {
            // Before joining there is no producer to pause, so only the local track is disabled.
            // After joining, the producer is paused and the track's enabled flag is left alone.
            if (!selfController._roomJoined) {
                RtkLogger.info("$logTag: Room not joined, not pausing cam producer")
                // No producer to pause yet, so only disable the local track.
                localVideoTrack?.enabled = false
            } else {
                pauseCam()
                callStatsClient.sendVideoToggleEvent(false)
            }

            selfController.self._videoEnabled = false
            selfController.emitEvent {
                muteSelfVideoLambda(this)
            }
            participantController.onVideoUpdate(
                selfController.self
            )
            return true
        } catch (e: Exception) {
            RtkLogger.error("$logTag: Error on muting self video", e)
            return false
        }
    }

    /**
     * Same flow as unmuteSelfAudio for the camera, except that self's video track is also set and
     * the producer check treats a closed CAM producer as absent.
     */
    override suspend fun unmuteSelfVideo(): Boolean {
        RtkLogger.info("$logTag: unmuteSelfVideo")
        return try {
            if (localVideoTrack == null) {
                localVideoTrack = platformUtilsProvider.mediaUtils.createVideoTrack()
            }

            localVideoTrack?.enabled = true

            // Only create or resume the cam producer when publishing is allowed
            if (!canPublishVideo()) {
                RtkLogger.info("$logTag: Not allowed to publish, skipping cam producer create/resume")
            } else {
                // True only for a CAM producer that exists and is open. A closed one gives false,
                // so shareCam runs and replaces it.
                val hasVideoProducer = _producers.withLock {
                    this[ProducerType.CAM]?.closed?.not() == true
                }

                if (!hasVideoProducer) {
                    // Launched on serialScope without waiting, so self's flags below are set
                    // before the camera producer is created.
                    serialScope.launch {
                        shareCam(localVideoTrack)
                    }
                } else {
                    resumeCam()
                }

                callStatsClient.sendVideoToggleEvent(true)
            }

            selfController.self._videoEnabled = true
            selfController.self._videoTrack = localVideoTrack
            selfController.emitEvent {
                unmuteSelfVideoLambda(this)
            }
            participantController.onVideoUpdate(
                selfController.self
            )

            return true
        } catch (e: Exception) {
            RtkLogger.error("$logTag: Error on unmuting self video", e)
            return false
        }
    }


    /**
     * Returns false when self has no screen share track. Otherwise it stops the track, closes and
     * drops the SCREENSHARE_VIDEO producer under the lock, and tells self the screen share
     * stopped. Any SCREENSHARE_AUDIO producer is left in place.
     */
    override suspend fun stopShareScreen(reason: String?): Boolean {
        if (selfController.self._screenShareTrack == null) {
            return false
        }

        selfController.self._screenShareTrack?.stop()

        _producers.withLock {
            // close the screen share producer with the given reason and drop it
            RtkSfuClientStopShareScreenClosure2(reason)(this)
            remove(ProducerType.SCREENSHARE_VIDEO)
        }

        selfController.onScreenShareStopped()

        return true
    }

    /**
     * Starts a screen share. An open screen video producer makes this a no-op, and a closed one is
     * removed first. When no screen stream is obtained, listeners get onScreenShareStartFailed and
     * no producer is created.
     */
    override suspend fun startShareScreen() {
        if (_producers.withLock {
                containsKey(ProducerType.SCREENSHARE_VIDEO)
            }) {
            RtkLogger.info("$logTag: Screenshare producer already exists")
            val screenshareProducer =
                _producers.withLock { this[ProducerType.SCREENSHARE_VIDEO] }
            if (screenshareProducer?.closed!!) {
                removeProducer(ProducerType.SCREENSHARE_VIDEO, false)
            } else {
                RtkLogger.info("$logTag: Screenshare producer already exists and is not closed")
                return
            }
        }

        val selfController = selfController
        // Flags that a screen share is being set up. It is cleared after createProducer returns
        // and in the disconnect callback.
        selfController.screenshareInitInProgress = true

        // begin video capture
        val (screenShareTrack, screenShareMediaStream) =
            platformUtilsProvider.mediaUtils.getScreenShareStream()
                ?: run {
                    selfController.emitEvent { startShareScreenLambda(this) }
                    return
                }

        // Self gets the screen track before the producer exists, so stopShareScreen can stop it
        // even if production fails.
        selfController.self._screenShareTrack = screenShareTrack

        // initialise producer
        val codecOptionsList = listOf(
            CodecOptions("VP8", null)
        )

        val options = mapOf(
            "screenShare" to true
        )

        val producerOptions = ProducerOptions(
            screenShareTrack,
            screenShareMediaStream,
            null,
            codecOptionsList,
            false,
            null,
            null,
            options
        )

        // The callback is not suspending, so it launches on serialScope to clear the flag and run
        // stopShareScreen.
        val onDisconnect: () -> Unit = {
            serialScope.launch {
                selfController.screenshareInitInProgress = false
                stopShareScreen(null)
            }
        }

        RtkLogger.info("$logTag: creating screen producer")
        createProducer(ProducerType.SCREENSHARE_VIDEO, producerOptions, onDisconnect)
        // Cleared whether createProducer returned a producer or null.
        selfController.screenshareInitInProgress = false
        RtkLogger.info("$logTag: Successfully created screen producer")
    }

    /**
     * False until the room is joined. In webinars and livestreams, being on stage allows audio
     * regardless of permission. Otherwise the media permission decides. Example: a joined webinar
     * participant off stage without canPublishAudio gets false.
     */
    private fun canPublishAudio(): Boolean {
        return when {
            !selfController._roomJoined -> false
            else -> when (metaController.meetingType) {
                RtkMeetingType.WEBINAR, RtkMeetingType.LIVESTREAM -> when {
                    selfController.selfParticipant.stageStatus == StageStatus.ON_STAGE -> true
                    else -> selfController.selfParticipant.permissions.media.canPublishAudio
                }
                else -> selfController.selfParticipant.permissions.media.canPublishAudio
            }
        }
    }

    /**
     * Same rules as canPublishAudio, applied to the video permission.
     */
    private fun canPublishVideo(): Boolean {
        return when {
            !selfController._roomJoined -> false
            else -> when (metaController.meetingType) {
                RtkMeetingType.WEBINAR, RtkMeetingType.LIVESTREAM -> when {
                    selfController.selfParticipant.stageStatus == StageStatus.ON_STAGE -> true
                    else -> selfController.selfParticipant.permissions.media.canPublishVideo
                }
                else -> selfController.selfParticipant.permissions.media.canPublishVideo
            }
        }
    }

    /*
     * This function will match the offer sdp with the answer sdp and replace the
     * ext-map values with the ones in the offer sdp
     */
    private fun alignExtMapValuesWithOffer(
        offerSdp: String,
        answerSdp: String,
    ): String {
        val parsedOfferSdp = SdpSession(offerSdp)
        val parsedAnswerSdp = SdpSession(answerSdp)

        // Maps the MID to a map of ext-map field values matched by ext-uri
        val offerExtMapsByMid = mutableMapOf<SdpMid, MutableMap<String, Long>>()

        // Map the ext-uri to the ext-map value in the offer sdp
        for (mediaSection in parsedOfferSdp.media) {
            // Media sections without a mid cannot be matched between offer and answer, so they are
            // skipped.
            val mid = mediaSection.mid ?: continue
            val uriToValueMap = mutableMapOf<String, Long>()

            for (ext in mediaSection.ext) {
                // If one section lists the same URI twice, the later value overwrites the earlier
                // one.
                uriToValueMap[ext.uri] = ext.value
            }

            if (uriToValueMap.isNotEmpty()) {
                offerExtMapsByMid[mid] = uriToValueMap
            }
        }

        // Update the ext-map values in the answer sdp
        for (mediaSection in parsedAnswerSdp.media) {
            val mid = mediaSection.mid ?: continue
            // Answer sections whose mid has no ext-maps in the offer keep their values unchanged.
            val offerExtMaps = offerExtMapsByMid[mid] ?: continue
            val extList = mediaSection.ext

            if (extList.isNotEmpty()) {
                mediaSection.ext =
                    extList
                        .map { ext ->
                            if (offerExtMaps.containsKey(ext.uri)) {
                                // Example: the offer maps some URI to 3 and the answer uses 5 for
                                // it, so the answer entry becomes 3 and keeps its direction,
                                // encryption flag and config. URIs found only in the answer are
                                // left as they are.
                                SdpExt(
                                    offerExtMaps[ext.uri]!!,
                                    ext.direction,
                                    ext.encryptUri,
                                    ext.uri,
                                    ext.config,
                                )
                            } else {
                                ext
                            }
                        }.toMutableList()
            }
        }

        // The answer is serialised again from the modified parse.
        return parsedAnswerSdp.write()
    }

    /**
     * Updates participant state for a consumer pause or resume. Pausing audio changes nothing.
     * Pausing screen-share video ends the screen share, and pausing other video mutes the
     * participant's video. Only video consumers are handled on resume.
     */
    private fun toggleConsumerLambda(consumer: Consumer, mute: Boolean, action: String) {
        val participant =
            participants.joined.firstOrNull {
                it.id == consumer.peerId
            }

        if (participant == null) {
            RtkLogger.warn("$logTag::toggleConsumer::$action::No participant found for consumer id ${consumer.id}")
            return
        }

        // Both checks look at the track's runtime type, so a track that is neither audio nor video
        // is ignored on both paths.
        val isAudioTrack = consumer.track is AudioTrack
        val isVideoTrack = consumer.track is VideoTrack

        if (mute) {
            if (isAudioTrack) return

            if (consumer.appData?.get("screenShare") == true) {
                participants.joined.firstOrNull { it.id == participant.id }?.also {
                    participantController.onPeerScreenSharedEnded(it)
                } ?: return
            } else {
                participantController.onParticipantVideoMuted(participant)
            }
        } else {
            if (isVideoTrack) {
                if (consumer.appData?.get("screenShare") == true) {
                    RtkLogger.info("$logTag::toggleConsumer::Resume::screenShare")
                    participants.joined.firstOrNull { it.id == participant.id }?.also {
                        // The track is cast with as, so a consumer flagged as screen share must
                        // carry a VideoTrack. That is guaranteed by the isVideoTrack check above.
                        it._screenShareTrack = consumer.track as VideoTrack
                        participantController.onPeerScreenShareStarted(it)
                    } ?: return
                } else {
                    RtkLogger.info("$logTag::toggleConsumer::Resume::camTrack")
                    participantController.onParticipantVideoUnmuted(
                        participant,
                        consumer.track as VideoTrack,
                    )
                }
            }
        }
    }

    /**
     * Mutes audio and video (pausing producers only if joined), closes both transports, stops
     * stats and sends the disconnect event. It then sends a leave request to HIVE and ROOM_NODE
     * nodes only when the room was joined.
     */
    override suspend fun leaveCall() {
        RtkLogger.info("$logTag::leaveCall::")
        muteSelfAudio()
        muteSelfVideo()
        destroyTransports()
        callStatsClient.stopPingStats()
        callStatsClient.sendDisconnectEvent()

        // if server not marked as room joined, no need to send request
        if (!selfController._roomJoined) {
            RtkLogger.info("$logTag::leaveCall::Room not joined, not sending PeerLeaveRequest")
            return
        }
        val req = PeerLeaveRequest(false)

        try {
            // The CF node kind gets no leave request. A response that is null or not closed is
            // only logged, and socket errors are caught below.
            when (sfu) {
                MediaNodeType.HIVE, MediaNodeType.ROOM_NODE -> {
                    val response = socketHandler.leaveRoom(req)
                    if (response?.closed != true) {
                        RtkLogger.warn("$logTag: Weird state on peer closed, should not happen")
                    }
                }
                MediaNodeType.CF -> {
                }
            }
        } catch (e: Exception) {
            RtkLogger.error("$logTag: Error on sending leave room request: $e")
        }
    }

    /**
     * Switching happens only while the local video track exists and is enabled. A null deviceId is
     * passed through to mediaUtils as it is.
     */
    override fun switchCamera(deviceId: String?) {
        if (localVideoTrack?.enabled == true) {
            platformUtilsProvider.mediaUtils.switchCamera(deviceId)
        }
    }

    /**
     * These small wrappers supply the listener call for selfController.emitEvent from the methods
     * above.
     */
    private fun shareCamLambda(it: RtkSelfEventListener) {
        it.onVideoUpdate(true)
    }

    private fun muteSelfAudioLambda(it: RtkSelfEventListener) {
        it.onAudioUpdate(false)
    }

    private fun unmuteSelfAudioLambda(it: RtkSelfEventListener) {
        it.onAudioUpdate(true)
    }

    private fun muteSelfVideoLambda(it: RtkSelfEventListener){
        it.onVideoUpdate(false)
    }

    private fun unmuteSelfVideoLambda(it: RtkSelfEventListener){
        it.onVideoUpdate(true)
    }

    /**
     * Used when getScreenShareStream returns null, with a fixed reason string.
     */
    private fun startShareScreenLambda(it: RtkSelfEventListener) {
        it.onScreenShareStartFailed("cancelled by user")
    }

    companion object {
        /**
         * Closed and Disconnected both map to DISCONNECTED, so listeners of MediaConnectionState
         * cannot tell the two apart.
         */
        internal fun SfuConnectionState.toTransportState(): TransportState {
            return when (this) {
                SfuConnectionState.New -> TransportState.NEW
                SfuConnectionState.Connecting -> TransportState.CONNECTING
                SfuConnectionState.Connected -> TransportState.CONNECTED
                SfuConnectionState.Failed -> TransportState.FAILED
                SfuConnectionState.Closed,
                SfuConnectionState.Disconnected,
                -> TransportState.DISCONNECTED
            }
        }

        /**
         * Builds a reporter that is not yet started. It reads audio samples from the given track
         * through the platform samples provider and uses the platform voice activity detector.
         * Both callers pass serialScope as its scope.
         */
        private fun createAudioActivityReporter(
            producerId: String,
            audioTrack: MediaStreamTrack,
            sfuSocketHandler: SFUSocketHandler,
            platformUtils: IRtkPlatformUtils,
            accountCoroutineScope: CoroutineScope,
        ): AudioActivityReporter {
            return AudioActivityReporter(
                producerId = producerId,
                sfuSocketHandler = sfuSocketHandler,
                energyCalculator = DefaultAudioEnergyCalculator(),
                samplesProvider = platformUtils.getAudioSamplesProvider(audioTrack),
                vad = platformUtils.voiceActivityDetector,
                scope = accountCoroutineScope,
            )
        }
    }
}
