/*
 * Runs the lifecycle of one realtime meeting session: init decodes the auth token, builds a fresh
 * meta controller and then every feature controller, joinRoom waits for the socket and joins the
 * media room, and leaveRoom or release tears the session down again. Before init, each feature's
 * public listener field is a plain EventEmitter. During init, each new controller copies those
 * listeners and then replaces the field, so listeners added early carry over. A mutex and the
 * initCompleted flag let init do its work only once until leave, release or a switch clears the
 * flag. Most controllers share serialScope and the internal event emitter.
 * switchToConnectedMeeting chains a leave for switch, a re-init and a join to move the client to
 * another meeting.
 */
package com.mireto.realtimekit.controllers

import com.mireto.realtimekit.RealtimeKitClient
import com.mireto.realtimekit.ai.AiController
import com.mireto.realtimekit.ai.RtkAi
import com.mireto.realtimekit.ai.RtkAiEventListener
import com.mireto.realtimekit.chat.BaseChatController
import com.mireto.realtimekit.chat.RtkChat
import com.mireto.realtimekit.chat.RtkChatEventListener
import com.mireto.realtimekit.chat.RtkChatFactory
import com.mireto.realtimekit.connectedmeetings.ConnectedMeetingsController
import com.mireto.realtimekit.connectedmeetings.ConnectedMeetingsSocketServiceController
import com.mireto.realtimekit.connectedmeetings.RtkConnectedMeetings
import com.mireto.realtimekit.connectedmeetings.RtkConnectedMeetingsEventListener
import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.events.EventController
import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.events.EventMulticaster
import com.mireto.realtimekit.events.IEventController
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.events.RtkEventType
import com.mireto.realtimekit.host.HostSocketServiceController
import com.mireto.realtimekit.host.IHostController
import com.mireto.realtimekit.internal.BuildKonfig
import com.mireto.realtimekit.internal.callstats.CallStats
import com.mireto.realtimekit.internal.callstats.events.DeviceInfo
import com.mireto.realtimekit.internal.callstats.events.PeerMetaData
import com.mireto.realtimekit.internal.callstats.models.Environment
import com.mireto.realtimekit.internal.sockrates.WebSocketConnectionState
import com.mireto.realtimekit.livestream.ILivestreamController
import com.mireto.realtimekit.livestream.LivestreamController
import com.mireto.realtimekit.livestream.RtkLivestream
import com.mireto.realtimekit.media.IPermissionController
import com.mireto.realtimekit.media.IRoomNodeController
import com.mireto.realtimekit.media.IRtkCommonMediaUtils
import com.mireto.realtimekit.media.MediaRoomController
import com.mireto.realtimekit.media.PermissionController
import com.mireto.realtimekit.media.PermissionType
import com.mireto.realtimekit.media.sfu.IRtkSfuUtils
import com.mireto.realtimekit.media.sfu.RtkSfuClient
import com.mireto.realtimekit.meta.MeetingConfig
import com.mireto.realtimekit.meta.MeetingInfo
import com.mireto.realtimekit.meta.MetaController
import com.mireto.realtimekit.meta.RtkMeta
import com.mireto.realtimekit.models.RtkMeetingInfo
import com.mireto.realtimekit.models.RtkMeetingState
import com.mireto.realtimekit.models.RtkMeetingType
import com.mireto.realtimekit.network.ApiClient
import com.mireto.realtimekit.network.BaseApiService
import com.mireto.realtimekit.network.IApiClient
import com.mireto.realtimekit.network.info.ParticipantInfo
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.participants.ParticipantController
import com.mireto.realtimekit.participants.RtkParticipants
import com.mireto.realtimekit.participants.RtkParticipantsEventListener
import com.mireto.realtimekit.platform.IRtkPlatformUtilsProvider
import com.mireto.realtimekit.plugins.ClientPluginsController
import com.mireto.realtimekit.plugins.RtkClientPluginConfig
import com.mireto.realtimekit.plugins.RtkPlugin
import com.mireto.realtimekit.plugins.RtkPlugins
import com.mireto.realtimekit.plugins.RtkPluginsEventListener
import com.mireto.realtimekit.plugins.socketservice.DefaultPluginsSocketHandler
import com.mireto.realtimekit.polls.BasePollsController
import com.mireto.realtimekit.polls.PollsSocketServiceController
import com.mireto.realtimekit.polls.RtkPolls
import com.mireto.realtimekit.polls.RtkPollsEventListener
import com.mireto.realtimekit.recording.RecordingController
import com.mireto.realtimekit.recording.RecordingSocketServiceController
import com.mireto.realtimekit.recording.RtkRecording
import com.mireto.realtimekit.recording.RtkRecordingEventListener
import com.mireto.realtimekit.self.RtkSelfEventListener
import com.mireto.realtimekit.self.RtkSelfParticipant
import com.mireto.realtimekit.self.SelfController
import com.mireto.realtimekit.socket.SocketController
import com.mireto.realtimekit.socket.handlers.MediaNodeSocketHandler
import com.mireto.realtimekit.socket.handlers.SFUSocketHandler
import com.mireto.realtimekit.socket.handlers.SocketRoomEventHandler
import com.mireto.realtimekit.socket.socketservice.MediaSocketEventIdProvider
import com.mireto.realtimekit.socket.socketservice.SockratesSocketService
import com.mireto.realtimekit.stage.BaseStageController
import com.mireto.realtimekit.stage.RtkStage
import com.mireto.realtimekit.stage.RtkStageEventListener
import com.mireto.realtimekit.stage.StageSocketServiceController
import com.mireto.realtimekit.store.RtkStoreManager
import com.mireto.realtimekit.utils.AuthTokenDecoder
import com.mireto.realtimekit.utils.DeadlockDetectingMutex
import com.mireto.realtimekit.utils.PeerIdGenerator
import com.mireto.realtimekit.waitingroom.BaseWaitlistController
import com.mireto.realtimekit.waitingroom.RtkWaitlistEventListener
import com.mireto.realtimekit.waitingroom.hive.DefaultWaitlistHostSocketHandler
import com.mireto.realtimekit.waitingroom.hive.HiveWaitlistController
import com.mireto.realtimekit.waitingroom.hive.HiveWaitlistSubscription

import kotlin.random.Random
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withContext
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock

/**
 * Most members are lateinit and stay unset until init has built them, so reading facades such as
 * chat, plugins or self before a successful init throws UninitializedPropertyAccessException.
 */
internal class Controller(
    internal val _platformUtilsProvider: IRtkPlatformUtilsProvider,
) : IController {
    /**
     * This is a single-thread context, so work posted to it runs one task at a time in submission
     * order. It is shared by socketController, the meta, participant, self, waitlist, AI and
     * connected meetings controllers.
     */
    internal val serialScope = CoroutineScope(newSingleThreadContext("Controller"))

    val platformUtilsProvider: IRtkPlatformUtilsProvider
        get() = _platformUtilsProvider

    /**
     * Captured at init and at initForSwitch so that switchToConnectedMeeting can build the next
     * meeting's info with the same domain.
     */
    private var _baseDomain: String = ""


    /**
     * Holds chat listeners registered before init. initChatModule copies them into the new chat
     * controller and then points this field at that controller, so later registrations go straight
     * to it.
     */
    var chatEventListeners: EventEmitter<RtkChatEventListener> = EventEmitter()

    /**
     * Assigned by initChatModule; disposeListeners dereferences it, so leaveRoom and release throw
     * if it was never set.
     */
    lateinit var chatController: BaseChatController

    /**
     * Replaced by the participant controller in initMeetingSubmodules after that controller copies
     * the listeners gathered here.
     */
    var participantEventListener: EventEmitter<RtkParticipantsEventListener> = EventEmitter()
    val participantController: ParticipantController
        get() = _participantController

    /**
     * Built in initMeetingSubmodules before the self controller, because SelfController, the
     * waitlist controller and the stage controller all take it as a dependency.
     */
    private lateinit var _participantController: ParticipantController

    /**
     * Receives the polls listeners registered before init, then is swapped for the polls
     * controller itself.
     */
    var pollsEventListener: EventEmitter<RtkPollsEventListener> = EventEmitter()
    lateinit var pollsController: BasePollsController

    /**
     * Rebuilt by initCore on every init and every switch, so each meeting gets a fresh instance
     * carrying the decoded token payload.
     */
    internal lateinit var _metaController: MetaController
    val metaController: MetaController
        get() = _metaController

    var selfEventListeners: EventEmitter<RtkSelfEventListener> = EventEmitter()

    internal lateinit var _selfController: SelfController
    val selfController: SelfController
        get() = _selfController

    /**
     * Always holds a MediaRoomController in the code here, and initMeetingSubmodules casts it back
     * to that type for the host controller and for rtkParticipants, so assigning any other
     * IRoomNodeController would make those casts throw ClassCastException.
     */
    internal lateinit var _roomNodeController: IRoomNodeController
    val roomNodeController: IRoomNodeController
        get() = _roomNodeController

    private lateinit var _hostController: IHostController
    val hostController: IHostController
        get() = _hostController

    /**
     * socketController reads this through a lambda, so the field only needs a value when the
     * socket controller first asks for it, not when the socket controller is built.
     */
    internal lateinit var _apiClient: ApiClient
    val apiClient: IApiClient
        get() = _apiClient

    /**
     * One instance lives for the whole Controller and is kept across leave and switch. Only
     * release disposes it.
     */
    private val _eventController = EventController()

    val eventController: IEventController
        get() = _eventController

    /**
     * Copied into the recording controller during init and then replaced by it.
     */
    var recordingEventListeners: EventEmitter<RtkRecordingEventListener> = EventEmitter()
    lateinit var recordingController: RecordingController

    internal lateinit var _permissionController: PermissionController
    val permissionController: IPermissionController
        get() = _permissionController

    private lateinit var _livestreamController: LivestreamController
    val livestreamController: ILivestreamController
        get() = _livestreamController

    /**
     * Copied into the waitlist controller during init and then replaced by it, the same way as the
     * other listener fields.
     */
    var waitlistEventListener: EventEmitter<RtkWaitlistEventListener> = EventEmitter()
    val waitlistController: BaseWaitlistController
        get() = _waitlistController

    private lateinit var _waitlistController: BaseWaitlistController

    /**
     * Set near the end of initMeetingSubmodules, once call stats are available.
     * MediaRoomController receives it through a lambda so that it can be constructed before this
     * exists.
     */
    internal lateinit var _sfuUtils: IRtkSfuUtils
    val sfuUtils: IRtkSfuUtils
        get() = _sfuUtils

    /**
     * Copied into the plugins controller during init and then replaced by it.
     */
    var pluginsEventListener: EventEmitter<RtkPluginsEventListener> = EventEmitter()
    lateinit var pluginsController: ClientPluginsController

    /**
     * Set only by init; initForSwitch leaves it untouched, so a switched meeting gets the same
     * plugin list as the first one.
     */
    private var _pluginConfigs: List<RtkClientPluginConfig> = emptyList()

    /**
     * Built in initMeetingSubmodules and shared by the store manager.
     */
    private lateinit var _pluginsSocketHandler: DefaultPluginsSocketHandler

    val participants: RtkParticipants
        get() = _participants

    val stage: RtkStage
        get() = _stage

    val stores: RtkStoreManager
        get() = _stores

    val connectedMeetings: RtkConnectedMeetings
        get() = _connectedMeetings

    /**
     * Copied into the stage controller before its init runs, then replaced by it.
     */
    var stageEventListeners: EventEmitter<RtkStageEventListener> = EventEmitter()
    lateinit var stageController: BaseStageController

    /**
     * Copied into the connected meetings controller when it is created, then replaced by it.
     */
    var connectedMeetingsEventListeners: EventEmitter<RtkConnectedMeetingsEventListener> = EventEmitter()
    lateinit var connectedMeetingsController: ConnectedMeetingsController

    /**
     * Assigned from initialiseRecording; the setter is private, so only this class replaces it.
     */
    override lateinit var recording: RtkRecording
        private set
    private lateinit var poll: RtkPolls
    override val polls: RtkPolls
        get() = poll
    override lateinit var meta: RtkMeta
        private set

    /**
     * Unlike the other listener fields, this emitter is handed directly to AiController and is
     * never replaced, so listeners added here at any time reach the AI controller.
     */
    var aiEventListeners: EventEmitter<RtkAiEventListener> = EventEmitter()
    override val ai: RtkAi
        get() = _ai

    private lateinit var _aiController: AiController
    private lateinit var _ai: RtkAi
    override lateinit var plugins: RtkPlugins
        private set
    private lateinit var _stage: RtkStage
    override lateinit var livestream: RtkLivestream
        private set

    override lateinit var chat: RtkChat
        private set

    private lateinit var _participants: RtkParticipants
    private lateinit var _stores: RtkStoreManager
    private lateinit var _connectedMeetings: RtkConnectedMeetings

    /**
     * Cleared at the start of every initCore and refilled by addListener calls in
     * initMeetingSubmodules and initStageFeature, so controllers from a previous meeting stop
     * getting internal events.
     */
    private val _internalEventsEmitter = EventEmitter<InternalEvents>()

    val internalEventEmitter: EventEmitter<InternalEvents>
        get() = _internalEventsEmitter

    /**
     * Read through a lambda by socketController and passed to nearly every controller built in
     * initMeetingSubmodules, so it must be set before that method runs.
     */
    lateinit var sockratesSocketService: SockratesSocketService
    /**
     * Starts at Connecting. joinRoomInternal waits up to five seconds for a state that matches its
     * predicate before giving up on the join.
     */
    internal val sockratesSocketServiceConnectionState = MutableStateFlow<WebSocketConnectionState>(WebSocketConnectionState.Connecting)

    /**
     * Assigned from the awaited Deferred in initMeetingSubmodules; sendCallJoinBeginCallStatEvent
     * needs it after a successful join.
     */
    private lateinit var callStatsClient: CallStats
    /**
     * Guards init and initForSwitch. Its holderContextId is used to detect a nested acquisition
     * from the same coroutine context.
     */
    private val initLock = DeadlockDetectingMutex()
    /**
     * True only after a successful init or switch init. leaveRoom, leaveRoomForSwitch and release
     * reset it, and socketController receives the same flow.
     */
    private val initCompleted = MutableStateFlow<Boolean>(false)

    /**
     * Built eagerly when Controller is constructed. The socket service, meta controller and api
     * client are passed as lambdas, so those lateinit fields are read only when the socket
     * controller calls them.
     */
    val socketController =
        SocketController(
            { sockratesSocketService },
            _internalEventsEmitter,
            initCompleted,
            { metaController },
            { _apiClient },
            serialScope,
        )

    /**
     * A Job with the Default dispatcher, shared by every RtkPlugin and by the store manager.
     */
    private val pluginsScope = CoroutineScope(Job() + Dispatchers.Default)

    /**
     * Set by init, cleared by leaveRoom, leaveRoomForSwitch and release. switchToConnectedMeeting
     * restores it after its leave step clears it.
     */
    private var meetingClient: RealtimeKitClient? = null

    val meeting: RealtimeKitClient?
        get() = meetingClient

    /**
     * Runs initialisation at most once per meeting. Once it has succeeded, a second call made
     * before leave or release returns without doing anything and fires neither callback.
     */
    override suspend fun init(
        meetingClient: RealtimeKitClient,
        rtkMeetingInfo: RtkMeetingInfo,
        onInitCompleted: (() -> Unit)?,
        onInitFailed: ((MeetingError) -> Unit)?,
    ) {
        // Check for potential deadlock before acquiring the lock
        val currentContextId = coroutineContext.hashCode()
        // The kotlinx Mutex is not reentrant, so if this context already marked itself as holder,
        // waiting on the lock would suspend forever. It throws instead.
        if (initLock.holderContextId == currentContextId) {
            val errorMessage = "Deadlock detected: Attempting to acquire lock that is already held by this coroutine. " +
                    "This will cause a deadlock. Check your call stack for nested withLock calls."
            val exception = IllegalStateException(errorMessage)
            RtkLogger.error(errorMessage, exception)
            throw exception
        }
        
        // Track that this coroutine is about to acquire the lock
        initLock.holderContextId = currentContextId
        try {
            // Concurrent callers queue on the mutex and run one after another. Only the first that
            // succeeds does the work; the rest see the flag set.
            initLock.mutex.withLock {
                if (!initCompleted.value) {
                    this.meetingClient = meetingClient
                    _baseDomain = rtkMeetingInfo.baseDomain
                    _pluginConfigs = rtkMeetingInfo.plugins
                    // The token is trimmed before decoding, so " abc\n" is decoded as "abc".
                    val meetingInfo =
                        MeetingInfo(
                            rtkMeetingInfo.authToken.trim(),
                            MeetingConfig(
                                rtkMeetingInfo.enableAudio,
                                rtkMeetingInfo.enableVideo,
                            ),
                            rtkMeetingInfo.baseDomain,
                        )
                    // Set only on success, so a failed init leaves init open to a later attempt,
                    // as initForSwitch does.
                    initCompleted.value = initInternal(
                        meetingInfo,
                        onInitCompleted,
                        onInitFailed,
                    )
                }
            }
        } finally {
            // Clear the context tracking after lock is released
            initLock.holderContextId = null
        }
    }

    /**
     * Reports the outcome of initialisation three ways: through the event controller, through the
     * meeting state, and through the optional callbacks, and returns true on success. The
     * callbacks always run on the main dispatcher.
     */
    private suspend fun initInternal(
        meetingInfo: MeetingInfo,
        onMeetingInitialized: (() -> Unit)? = null,
        onMeetingInitFailed: ((MeetingError) -> Unit)? = null,
    ): Boolean {
        // Fires before any work, so listeners see a start event even when token decoding fails
        // right after.
        _eventController.triggerEvent(RtkEventType.OnMeetingRoomInitStarted)
        try {
            // A null result means success; any non-null value names the failure.
            val meetingError = initCore(meetingInfo)
            if (meetingError == null) {
                RtkLogger.info("Controller.init::completed")
                // If no meeting client is set, the completed event is skipped, but the success
                // callback below is still posted.
                meetingClient?.let {
                    eventController.triggerEvent(
                        RtkEventType.OnMeetingRoomInitCompleted(
                            it,
                            selfController.self.permissions,
                            pluginsController.allPlugins,
                        ),
                    )
                }
                
                // Posted to a new main-thread scope and not awaited, so the callback can run after
                // initInternal has returned and after initCompleted has been set.
                MainScope().launch(block = ControllerInitInternalClosure3(onMeetingInitialized))
            } else {
                // On a reported error, initCore has already set the meeting state where it
                // applies, so this branch only fires the event and posts the failure callback.
                RtkLogger.info("Controller.init::failed")
                eventController.triggerEvent(
                    RtkEventType.OnMeetingRoomInitFailed(
                        meetingError,
                    ),
                )
                MainScope().launch(block = ControllerInitInternalClosure4(onMeetingInitFailed, meetingError))
            }
            return meetingError == null
        } catch (e: Exception) {
            e.printStackTrace()
            _metaController._meetingState = RtkMeetingState.InitFailed
            RtkLogger.error("Controller::init::failed", e)
            eventController.triggerEvent(
                RtkEventType.OnMeetingRoomInitFailed(
                    MeetingError.UnknownError(),
                ),
            )
            
            MainScope().launch(block = ControllerInitInternalClosure5(onMeetingInitFailed))
            return false
        }
    }

    private suspend fun initCore(meetingInfo: MeetingInfo): MeetingError? {
        RtkLogger.info("Controller.init")
        // Drops listeners registered by a previous init, so stale controllers do not receive this
        // meeting's internal events.
        internalEventEmitter.dispose()
        // Paired with endSection in the finally block, so early returns and exceptions still close
        // the trace section.
        androidx.tracing.Trace.beginSection("initCore")
        try {
            // On Failure, the method returns InvalidAuthToken without touching the meta
            // controller, so the meeting state is left as it was.
            val decodeResult = AuthTokenDecoder().decode(meetingInfo.authToken)
            when (decodeResult) {
                is AuthTokenDecoder.DecodeResult.Success -> {
                    val authTokenPayload = decodeResult.payload
                    // The org and meeting ids from the token are attached to logs from here on.
                    RtkLogger.setPostInitInfo(authTokenPayload.orgId, authTokenPayload.meetingId)
                    // The random cookie ties this begin to its matching endAsyncSection, because
                    // async trace sections are matched by name and cookie.
                    val metaControllerTrace = Random.nextInt()
                    androidx.tracing.Trace.beginAsyncSection("metaController.init", metaControllerTrace)
                    _metaController = MetaController(authTokenPayload, meetingInfo, eventController, meetingClient,PeerIdGenerator(),serialScope )
                    metaController.init()
                    // Set only after metaController.init() returns, so a throw inside that init
                    // leaves the new controller without InitStarted.
                    _metaController._meetingState = RtkMeetingState.InitStarted
                    androidx.tracing.Trace.endAsyncSection("metaController.init", metaControllerTrace)
                    // The rest of setup runs here, and its result alone decides between
                    // InitCompleted and InitFailed.
                    val meetingError = doInit(meetingInfo)
                    if (meetingError == null) {
                        _metaController._meetingState = RtkMeetingState.InitCompleted
                    } else {
                        _metaController._meetingState = RtkMeetingState.InitFailed
                    }
                    return meetingError
                }

                is AuthTokenDecoder.DecodeResult.Failure -> {
                    val errorMessage = "Controller.init::authToken decode failed::${decodeResult.message}"
                    RtkLogger.error(errorMessage)
                    return MeetingError.InvalidAuthToken()
                }
            }
        } finally {
            androidx.tracing.Trace.endSection()
        }
    }

    /**
     * coroutineScope waits for every child launched inside the block before returning. A failing
     * child cancels its siblings and the exception is rethrown to initCore.
     */
    internal suspend fun doInit(meetingInfo: MeetingInfo): MeetingError? =
        coroutineScope(ControllerDoInitClosure2(meetingInfo, this))

    /**
     * Returns a controller that has already had init called on it.
     */
    internal fun createPermissionController(): PermissionController {
        val permissionController = PermissionController(_platformUtilsProvider)
        permissionController.init()
        return permissionController
    }

    /**
     * When both audio and video are off, no permission request is made. Otherwise the request
     * carries both flags, and its callbacks only log; the grants are read later with
     * isPermissionGranted.
     */
    internal suspend fun askDevicePermissions(meetingConfig: MeetingConfig) {
        val audioEnabled = meetingConfig.enableAudio
        val videoEnable = meetingConfig.enableVideo
        if (!audioEnabled && !videoEnable) {
            return
        }
        permissionController.askPermissions(
            audioEnabled,
            videoEnable,
            {
                RtkLogger.info("both audio and video platform permissions are granted")
            },
            {
                RtkLogger.info("we do not have access to audio/video permissions")
            },
        )
    }

    internal suspend fun initMeetingSubmodules(
        mediaSocketIdProvider: MediaSocketEventIdProvider,
        participantInfo: ParticipantInfo,
        deferredCallStats: Deferred<CallStats>,
    ) {
        val initSubmodulesCookie = Random.nextInt()
        androidx.tracing.Trace.beginAsyncSection("initMeetingSubmodules", initSubmodulesCookie)
        // Permissions are requested before any controller is built. The audio and video flags set
        // near the end of this method read the grant state that results.
        askDevicePermissions(metaController.meetingConfig)

        // One room handler is shared by the media, host and participant controllers.
        val roomSocketHandler = SocketRoomEventHandler(sockratesSocketService)
        val pollsPermissions = participantInfo.presetInfo.permissions.polls
        // The polls permissions from the preset are fixed into the controller at construction.
        pollsController = PollsSocketServiceController(pollsPermissions, sockratesSocketService)
        pollsController.copy(pollsEventListener)
        // From here on, polls listeners are registered directly on the controller.
        pollsEventListener = pollsController

        val nodeSocketHandler =
            MediaNodeSocketHandler(
                sockratesSocketService,
                mediaSocketIdProvider,
                BaseApiService.json,
                metaController,
                apiClient,
            )
        // The self, participant and sfu controllers do not exist yet, so they are passed as
        // lambdas that are read on use.
        val mediaController =
            MediaRoomController(
                nodeSocketHandler,
                BaseApiService.json,
                sockratesSocketService,
                roomSocketHandler,
                _metaController,
                _eventController,
                _internalEventsEmitter,
                _platformUtilsProvider,
                _apiClient,
                pollsController,
                meetingClient,
                { _selfController },
                { _participantController },
                { _sfuUtils },
            )
        internalEventEmitter.addListener(mediaController)
        _roomNodeController = mediaController

        val host = participantInfo.presetInfo.permissions.host
        // Requires the room node controller assigned just above; the cast to MediaRoomController
        // is why the media controller must come first.
        val tempHostController =
            HostSocketServiceController(
                mediaSocketIdProvider,
                host,
                sockratesSocketService,
                roomNodeController as MediaRoomController,
                roomSocketHandler,
            )
        _hostController = tempHostController

        // Needs the host and room node controllers, so it is built after both.
        _participantController =
            ParticipantController(
                participantInfo,
                platformUtilsProvider.videoUtils,
                hostController,
                roomNodeController,
                serialScope,
                _eventController,
                _metaController.meetingType,
                roomSocketHandler,
                EventMulticaster(),
            )
        internalEventEmitter.addListener(_participantController)
        _participantController.copy(participantEventListener)
        participantEventListener = _participantController

        // Depends on the participant controller, the host controller and the permission
        // controller, so it comes after them in this sequence.
        _selfController =
            SelfController(
                _permissionController,
                internalEventEmitter,
                metaController.peerId,
                _platformUtilsProvider.mediaUtils,
                participantInfo,
                _participantController,
                metaController,
                hostController,
                sockratesSocketService,
                serialScope,
                platformUtilsProvider.videoUtils,
                _eventController,
            )
        internalEventEmitter.addListener(_selfController)
        _selfController.copy(selfEventListeners)
        selfEventListeners = _selfController
        // Without this link, the participant controller would not know which participant is the
        // local one.
        _participantController.selfParticipant = _selfController.selfParticipant

        // RtkChatFactory reads selfController.selfParticipant, so chat must be built after the
        // self controller.
        chat = initChatModule(participantInfo)
        internalEventEmitter.addListener(chatController)

        // The waitlist controller needs the self participant and the participant and host
        // controllers. It is then linked back into the participant controller.
        _waitlistController = createWaitlistController(mediaSocketIdProvider)
        _waitlistController.copy(waitlistEventListener)
        waitlistEventListener = _waitlistController
        participantController.waitlistController = _waitlistController
        internalEventEmitter.addListener(_waitlistController)

        _livestreamController =
            LivestreamController(
                _metaController,
                _eventController,
                _apiClient,
                sockratesSocketService,
            )
        internalEventEmitter.addListener(_livestreamController)

        // RtkParticipants combines the participant, host and waitlist controllers, and the media
        // room controller receives it for its own use.
        _participants = RtkParticipants(_participantController, _hostController, _waitlistController)
        val mediaRoomController = roomNodeController as MediaRoomController
        mediaRoomController.rtkParticipants = _participants

        // canRecord comes from the preset and is fixed into the recording controller at creation.
        recording = initialiseRecording(_apiClient, participantInfo.presetInfo.permissions.canRecord())
        recordingController = recording.recordingController
        recordingController.copy(recordingEventListeners)
        recordingEventListeners = recordingController

        poll = RtkPolls(pollsController)
        meta = RtkMeta(_metaController)

        // Transcription permission from the preset is passed in. start() runs at once, and stop()
        // is called in leaveRoom, leaveRoomForSwitch and release.
        _aiController =
            AiController(
                sockratesSocketService,
                _apiClient,
                serialScope,
                participantInfo.presetInfo.permissions.miscellaneous.transcriptionEnabled,
                aiEventListeners,
            )
        _aiController.start()
        _ai = RtkAi(_aiController)

        _pluginsSocketHandler = DefaultPluginsSocketHandler(sockratesSocketService, BaseApiService.json)
        // The store manager is built before the plugins, because initPluginsFeature passes _stores
        // to ClientPluginsController.
        _stores =
            RtkStoreManager(
                _pluginsSocketHandler,
                pluginsScope,
                ControllerInitMeetingSubmodulesClosure2(metaController),
                metaController.meetingId,
            )
        plugins = initPluginsFeature(internalEventEmitter, _eventController)
        pluginsController = plugins.pluginsController
        pluginsController.copy(pluginsEventListener)
        pluginsEventListener = pluginsController

        // The stage needs the participant, self and room node controllers, which are all set by
        // now.
        _stage = initStageFeature()

        val canAlterConnectedMeetings =
            participantInfo.presetInfo.permissions.connectedMeetings.canAlterConnectedMeetings
        val canSwitchConnectedMeetings =
            participantInfo.presetInfo.permissions.connectedMeetings.canSwitchConnectedMeetings
        val canSwitchToParentMeeting =
            participantInfo.presetInfo.permissions.connectedMeetings.canSwitchToParentMeeting
        // The self user id is captured here once, from the self controller built earlier in this
        // method.
        _connectedMeetings =
            initConnectedMeetingsFeature(
                canAlterConnectedMeetings,
                canSwitchConnectedMeetings,
                canSwitchToParentMeeting,
                _selfController.self.userId,
            )

        livestream = RtkLivestream(_livestreamController)

        val sfuSocketHandler = SFUSocketHandler(sockratesSocketService, mediaSocketIdProvider)
        // This suspends until call stats are ready. If the Deferred failed, await rethrows and the
        // whole init fails.
        callStatsClient = deferredCallStats.await()
        _sfuUtils =
            RtkSfuClient(
                _participants,
                sfuSocketHandler,
                callStatsClient,
                _platformUtilsProvider,
                _metaController,
                _permissionController,
                _selfController,
                _apiClient,
                _participantController,
            )
        // The self controller gets the sfu client only after it has been built here.
        _selfController.sfuUtils = _sfuUtils

        // Media starts enabled only if requested, allowed by the preset and granted by the platform
        _selfController.self._videoEnabled =
            metaController.meetingConfig.enableVideo &&
                _selfController.canPublishVideo() &&
                permissionController.isPermissionGranted(PermissionType.CAMERA)
        _selfController.self._audioEnabled =
            metaController.meetingConfig.enableAudio &&
                _selfController.canPublishAudio() &&
                permissionController.isPermissionGranted(PermissionType.MICROPHONE)

        // This switches to the main dispatcher for this step and suspends until the step returns.
        withContext(Dispatchers.Main, ControllerInitMeetingSubmodulesClosure3(this))

        // Controllers are initialised only after every one is wired. The livestream controller
        // runs only for LIVESTREAM meetings, and the room node goes last.
        _permissionController.init()
        pollsController.init()
        recordingController.init()
        connectedMeetingsController.init()
        if (metaController.meetingType == RtkMeetingType.LIVESTREAM) {
            _livestreamController.init()
        }
        _roomNodeController.init()

        withContext(Dispatchers.Main, ControllerInitMeetingSubmodulesClosure4(this))
        androidx.tracing.Trace.endAsyncSection("initMeetingSubmodules", initSubmodulesCookie)
    }

    private fun initialiseRecording(
        apiClient: IApiClient,
        canRecord: Boolean,
    ): RtkRecording {
        // Each call makes its own single-thread scope, shared by the recording controller and the
        // RtkRecording facade.
        val serialScope = CoroutineScope(newSingleThreadContext("RealtimeKitRecording"))
        val controller =
            RecordingSocketServiceController(
                apiClient,
                canRecord,
                sockratesSocketService,
                serialScope,
            )
        val realtimeKitRecording = RtkRecording(controller, serialScope)
        return realtimeKitRecording
    }

    private suspend fun joinRoomInternal(
        onRoomJoined: (() -> Unit)? = null,
        onRoomJoinFailed: ((MeetingError) -> Unit)? = null,
    ) {
        val trace = Random.nextInt()
        androidx.tracing.Trace.beginAsyncSection("joinRoomInternal", trace)
        RtkLogger.info("Controller.joinRoom")

        val cookie2 = Random.nextInt()
        androidx.tracing.Trace.beginAsyncSection("sockratesSocketServiceConnectionState.first", cookie2)
        // Wait for the socket connection, giving up after five seconds
        val sockratesConnectionState =
            withTimeoutOrNull(5000.toDuration(DurationUnit.MILLISECONDS)) {
                sockratesSocketServiceConnectionState.first(ControllerJoinRoomInternalConnectedClosure1x1())
            }
        // On timeout, the failure event fires and the callback is invoked directly on the current
        // thread, unlike the posted callbacks used once joinRoom is reached.
        if (sockratesConnectionState == null) {
            eventController.triggerEvent(RtkEventType.OnMeetingRoomJoinFailed(MeetingError.JoinRoomFailed()))

            onRoomJoinFailed?.invoke(MeetingError.JoinRoomFailed())
            androidx.tracing.Trace.endAsyncSection("sockratesSocketServiceConnectionState.first", cookie2)
            return
        }
        androidx.tracing.Trace.endAsyncSection("sockratesSocketServiceConnectionState.first", cookie2)
        // On success, the callback is posted to the main thread, the call-join stat is sent and
        // connected meetings is notified. On failure, only the failure callback is posted.
        roomNodeController.joinRoom(
            {
                if (onRoomJoined != null) {
                    MainScope().launch(block = ControllerJoinRoomInternalClosure2x1x1(onRoomJoined))
                }
                sendCallJoinBeginCallStatEvent()
                connectedMeetingsController.onJoin()
            },
            { meetingError ->
                if (onRoomJoinFailed != null) {
                    MainScope().launch(block = ControllerJoinRoomInternalClosure3x1x1(onRoomJoinFailed, meetingError))
                }
            },
        )
        // This ends after joinRoom returns, which can be before either callback has run.
        androidx.tracing.Trace.endAsyncSection("joinRoomInternal", trace)
        RtkLogger.info("Controller.joinRoom completed")
    }

    /**
     * Without callbacks, the join outcome is visible only through events.
     */
    override suspend fun joinRoom() {
        joinRoomInternal()
    }

    override suspend fun joinRoom(
        onRoomJoined: () -> Unit,
        onRoomJoinFailed: (MeetingError) -> Unit,
    ) {
        joinRoomInternal(onRoomJoined, onRoomJoinFailed)
    }

    /**
     * Media leaves first and the socket is dropped before meta is cleared. The leave event fires
     * before listeners are released and disposed, so they still receive it. Resetting
     * initCompleted lets init run again.
     */
    override suspend fun leaveRoom() {
        RtkLogger.info("Controller.leaveRoom")
        eventController.triggerEvent(RtkEventType.OnMeetingRoomLeaveStarted)
        roomNodeController.leaveMediaRoomExt("leaveRoom")
        plugins.clear()
        _aiController.stop()
        sockratesSocketService.disconnect()
        sockratesSocketService.clear()
        metaController.clear()
        eventController.triggerEvent(RtkEventType.OnMeetingRoomLeave)
        participantController.releaseListeners()
        disposeListeners()
        withContext(Dispatchers.Main) {
            _platformUtilsProvider.mediaUtils.release()
        }
        meetingClient = null
        initCompleted.value = false
        RtkLogger.info("Controller.leaveRoom completed")
        RtkLogger.drain()
    }

    /**
     * Unlike leaveRoom, this fires no leave events and skips disposeListeners. The listener fields
     * still point at the old controllers, and the next init copies its listeners from them.
     */
    private suspend fun leaveRoomForSwitch() {
        RtkLogger.info("Controller::leaveRoomForSwitch")
        roomNodeController.leaveMediaRoomExt("roomSwitch")
        plugins.clear()
        _aiController.stop()
        sockratesSocketService.disconnect()
        sockratesSocketService.clear()
        metaController.clear()
        participantController.releaseListeners()
        withContext(Dispatchers.Main) {
            _platformUtilsProvider.mediaUtils.release()
        }
        meetingClient = null
        initCompleted.value = false
        RtkLogger.info("Controller::leaveRoomForSwitch completed")
    }

    /**
     * The internal emitter is cleared first, then each controller. Every one of these lateinit
     * fields must be set, or the call throws.
     */
    private fun disposeListeners() {
        internalEventEmitter.dispose()
        chatController.dispose()
        pollsController.dispose()
        stageController.dispose()
        participantController.dispose()
        pluginsController.dispose()
        recordingController.dispose()
        waitlistController.dispose()
        selfController.dispose()
        connectedMeetingsController.dispose()
    }

    /**
     * Unlike leaveRoom, this also disposes media utils and the event controller, and fires no
     * leave event. Any exception is reported to onReleaseFailed as UnknownError, and logs are
     * drained either way.
     */
    override suspend fun release(
        onReleaseSuccess: (() -> Unit)?,
        onReleaseFailed: ((MeetingError) -> Unit)?,
    ) {
        try {
            roomNodeController.leaveMediaRoomExt("release")
            platformUtilsProvider.mediaUtils.dispose()
            plugins.clear()
            _aiController.stop()
            sockratesSocketService.disconnect()
            eventController.dispose()
            disposeListeners()
            meetingClient = null
            initCompleted.value = false
            withContext(Dispatchers.Main) {
                _platformUtilsProvider.mediaUtils.release()
            }
            onReleaseSuccess?.invoke()
        } catch (error: Exception) {
            RtkLogger.error("Controller::release::failed", error)
            onReleaseFailed?.invoke(MeetingError.UnknownError())
        } finally {
            RtkLogger.drain()
        }
    }

    /**
     * This forwards to the self controller, so it throws before init has built it.
     */
    override val self: RtkSelfParticipant
        get() = selfController.self

    internal fun initialiseCallStatsClient(baseDomain: String, apiClient: IApiClient): CallStats {
        // Only the production domains report to the production call stats environment
        val environment =
            if (baseDomain != "dyte.io" && baseDomain != "realtime.mireto.com") {
                Environment.STAGING
            } else {
                Environment.PRODUCTION
            }
        // Each call creates a new single-thread scope for the client it returns.
        val callStatsScope = CoroutineScope(newSingleThreadContext("CallStatsScopeScope"))
        return CallStats(
            ControllerInitialiseCallStatsClientClosure(),
            environment,
            apiClient,
            ControllerInitialiseCallStatsClientClosure2(),
            callStatsScope,
        )
    }

    /**
     * The CPU count comes from the JVM runtime. Memory and user agent are sent as null.
     */
    private fun sendCallJoinBeginCallStatEvent() {
        val deviceInfo =
            DeviceInfo(
                isMobile = true,
                osName = _platformUtilsProvider.platformUtils.osName,
                osVersionName = _platformUtilsProvider.platformUtils.osVersion,
                userAgent = null,
                cpus = Runtime.getRuntime().availableProcessors(),
                memory = null,
            )

        // GROUP_CALL is mapped to "groupCall", and any other type sends its enum name, for example
        // LIVESTREAM sends "LIVESTREAM".
        val roomViewType =
            when (metaController.meetingType) {
                RtkMeetingType.GROUP_CALL -> "groupCall"
                else -> metaController.meetingType.name
            }

        val peerMetaData =
            PeerMetaData(
                metaData = emptyMap(),
                deviceInfo = deviceInfo,
                meetingEnv = null,
                peerId = self.id,
                userId = self.userId,
                roomUUID = metaController.roomUuid,
                permissions = emptyMap(),
                participantRole = null,
                roomViewType = roomViewType,
                sdkName = "mobile-core",
                sdkVersion = BuildKonfig.sdkVersion,
            )
        callStatsClient.sendCallJoinBeginEvent(peerMetaData)
    }

    private fun initPluginsFeature(
        internalEventsEmitter: EventEmitter<InternalEvents>,
        flutterNotifier: EventController
    ): RtkPlugins {
        // Plugin ids are prefixed with the meeting id, so meeting "m1" and config id "p7" give
        // "m1:p7".
        val prefix = metaController.meetingId + ":"
        // selfIdProvider is a lambda, so each plugin reads the current self id when it asks, not
        // when it is built.
        val pluginList =
            _pluginConfigs.map { config ->
                RtkPlugin(
                    pluginId = prefix + config.id,
                    title = config.name,
                    pluginIcon = config.icon,
                    pluginUrl = config.url,
                    permissions = config.permissions,
                    selfIdProvider = { selfController.self.id },
                    platformUtilsProvider = _platformUtilsProvider,
                    pluginsScope = pluginsScope,
                )
            }
        // The parameter named flutterNotifier receives the event controller passed in by
        // initMeetingSubmodules.
        val clientPluginsController =
            ClientPluginsController(pluginList, _stores, flutterNotifier, { selfController.self.id }, internalEventsEmitter)
        val realtimeKitPlugins = RtkPlugins(clientPluginsController)
        return realtimeKitPlugins
    }

    private fun initChatModule(participantInfo: ParticipantInfo) : RtkChat {
        val realtimeKitChat =
            RtkChatFactory(
                selfController.selfParticipant,
                participantInfo.presetInfo.permissions.privateChat,
                sockratesSocketService,
                apiClient,
                platformUtilsProvider,
                metaController.meetingId
            ).create()
        // The controller comes from the facade the factory created, so the field and chat always
        // refer to the same instance.
        chatController = realtimeKitChat.chatController
        chatController.copy(chatEventListeners)
        chatEventListeners = chatController
        return realtimeKitChat
    }

    private fun initStageFeature(): RtkStage {
        // A dedicated single-thread scope is shared by the stage controller and the RtkStage
        // facade.
        val serialScope = CoroutineScope(newSingleThreadContext("RealtimeKitStage"))
        stageController =
            StageSocketServiceController(
                serialScope,
                sockratesSocketService,
                participantController,
                selfController,
                platformUtilsProvider.mediaUtils as IRtkCommonMediaUtils,
                internalEventsEmitter = internalEventEmitter,
                meetingType = metaController.meetingType,
                roomNodeController = roomNodeController
            )
        // Transfer all registered listeners to the new controller
        stageController.copy(stageEventListeners)
        stageEventListeners = stageController
        
        // Initialize the stage controller after all listeners are registered
        stageController.init()
        // Registered on the internal emitter only after init, so internal events do not reach the
        // stage controller while its init runs.
        internalEventEmitter.addListener(stageController)

        val realtimeKitStage = RtkStage(metaController.meetingType, stageController, serialScope)
        return realtimeKitStage
    }

    private fun initConnectedMeetingsFeature(
        canAlterConnectedMeetings: Boolean,
        canSwitchConnectedMeetings: Boolean,
        canSwitchToParentMeeting: Boolean,
        selfUserId: String,
    ): RtkConnectedMeetings {
        // This controller uses the shared serialScope, unlike stage and recording, which get their
        // own scopes.
        connectedMeetingsController =
            ConnectedMeetingsSocketServiceController(
                sockratesSocketService,
                serialScope,
                canAlterConnectedMeetings,
                canSwitchConnectedMeetings,
                canSwitchToParentMeeting,
                selfUserId,
                ControllerInitConnectedMeetingsFeatureClosure(this),
            )
        // Transfer all registered listeners to the new controller
        connectedMeetingsController.copy(connectedMeetingsEventListeners)
        connectedMeetingsEventListeners = connectedMeetingsController

        val controller = connectedMeetingsController
        // A listener on the participant controller forwards participant changes to this connected
        // meetings controller.
        participantController.addListener(ControllerInitConnectedMeetingsFeatureClosure2(controller))

        val realtimeKitConnectedMeetings = RtkConnectedMeetings(connectedMeetingsController, serialScope)
        return realtimeKitConnectedMeetings
    }

    /**
     * meetingId is used only in log lines; the target meeting is chosen by authToken. The result
     * is null on success, or the first init or join error.
     */
    internal suspend fun switchToConnectedMeeting(
        meetingId: String,
        authToken: String,
    ): MeetingError? {
        RtkLogger.info("Controller::switchToConnectedMeeting - starting switch to meetingId=$meetingId")

        val currentMeetingClient = meetingClient
            ?: return MeetingError.UnknownError("Cannot switch meeting: meetingClient is null")

        // Audio, video and base domain are read before leaving, because the leave step releases
        // media and clears session state.
        val audio = selfController.self.audioEnabled
        val video = selfController.self.videoEnabled
        val baseDomain = _baseDomain

        RtkLogger.info("Controller::switchToConnectedMeeting - captured state: audio=$audio, video=$video")

        leaveRoomForSwitch()
        RtkLogger.info("Controller::switchToConnectedMeeting - left current room")

        // Restored because leaveRoomForSwitch cleared it; initCore passes meetingClient into the
        // new MetaController.
        meetingClient = currentMeetingClient

        val meetingInfo =
            RtkMeetingInfo(
                authToken = authToken,
                enableAudio = audio,
                enableVideo = video,
                baseDomain = baseDomain,
            )

        // On failure, the method returns without joining; meetingClient stays set while
        // initCompleted stays false.
        val initError = initForSwitch(meetingInfo)
        if (initError != null) {
            return initError
        }

        RtkLogger.info("Controller::switchToConnectedMeeting - initialised new meeting meetingId=$meetingId")

        val joinResult = CompletableDeferred<MeetingError?>()

        // The join goes through the meeting client, and the callbacks complete the Deferred so
        // that this method can suspend until the outcome is known.
        currentMeetingClient.joinRoom(
            onSuccess = {
                joinResult.complete(null)
            },
            onFailure = { error ->
                RtkLogger.error("Controller::switchToConnectedMeeting - join failed: $error")
                joinResult.complete(error)
            },
        )
        
        val error = joinResult.await()

        RtkLogger.info("Controller::switchToConnectedMeeting - completed for meetingId=$meetingId, joinError=$error")

        return error 
    }
    
    /**
     * Unlike init, this ignores initCompleted and always runs initCore. It fires no init events or
     * callbacks and leaves the plugin configs untouched.
     */
    private suspend fun initForSwitch(meetingInfo: RtkMeetingInfo): MeetingError? {
        val currentContextId = coroutineContext.hashCode()
        if (initLock.holderContextId == currentContextId) {
            val errorMessage = "Deadlock detected: Attempting to acquire lock that is already held by this coroutine. " +
                    "This will cause a deadlock. Check your call stack for nested withLock calls."
            val exception = IllegalStateException(errorMessage)
            RtkLogger.error(errorMessage, exception)
            throw exception
        }

        initLock.holderContextId = currentContextId
        return try {
            initLock.mutex.withLock {
                try {
                    _baseDomain = meetingInfo.baseDomain
                    val coreMeetingInfo =
                        MeetingInfo(
                            meetingInfo.authToken.trim(),
                            MeetingConfig(meetingInfo.enableAudio, meetingInfo.enableVideo),
                            meetingInfo.baseDomain,
                        )
                    val initError = initCore(coreMeetingInfo)
                    if (initError == null) {
                        initCompleted.value = true
                    }
                    initError
                } catch (error: Exception) {
                    RtkLogger.error("Controller::initForSwitch::failed", error)
                    MeetingError.UnknownError()
                }
            }
        } finally {
            initLock.holderContextId = null
        }
    }

    /**
     * This needs the self participant and the participant and host controllers, so it must run
     * after they are built in initMeetingSubmodules.
     */
    private fun createWaitlistController(mediaSocketEventIdProvider: MediaSocketEventIdProvider): BaseWaitlistController =
        HiveWaitlistController(
            DefaultWaitlistHostSocketHandler(sockratesSocketService, mediaSocketEventIdProvider),
            HiveWaitlistSubscription(sockratesSocketService),
            internalEventEmitter,
            selfController.selfParticipant,
            serialScope,
            participantController,
            hostController
        )

    companion object {
        // A base URL ending in "v1" or "v2" maps to "dyte.io". Any other value is returned
        // unchanged, for example "realtime.mireto.com" stays as it is.
        internal fun getBaseDomain(meetingInfoBaseUrl: String): String {
            // Only the suffix is checked, so "abcv1" matches, while "api/v1/" with a trailing
            // slash is returned unchanged.
            return if (meetingInfoBaseUrl.endsWith("v2") || meetingInfoBaseUrl.endsWith("v1")) {
                "dyte.io"
            } else {
                meetingInfoBaseUrl
            }
        }
    }
}
