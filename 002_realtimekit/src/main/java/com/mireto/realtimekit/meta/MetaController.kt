/*
 * Holds the local participant's meeting metadata and relays its connection and spotlight changes
 * as events. The meeting, user and org ids come from the decoded auth token. Title and start time
 * are read from and written to the shared MeetingInfo. The view type comes from participant preset
 * info, and a peer id is generated here. setConnectionStateProviders installs callbacks on the
 * media and socket providers that turn each change into an event on the container's event
 * controller, and clear detaches them. setSpotlightController starts collecting the spotlit tab
 * flow in scope. Members derived from participantInfo need setParticipantInfo first, since it is
 * lateinit.
 */
package com.mireto.realtimekit.meta

import com.mireto.realtimekit.controllers.IControllerContainer
import com.mireto.realtimekit.events.RtkEventType
import com.mireto.realtimekit.models.RtkMeetingState
import com.mireto.realtimekit.models.RtkMeetingType
import com.mireto.realtimekit.network.info.ParticipantInfo
import com.mireto.realtimekit.network.info.RtkDesignToken
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.spotlight.ActiveTab
import com.mireto.realtimekit.spotlight.ActiveTabType
import com.mireto.realtimekit.spotlight.SpotlightController
import com.mireto.realtimekit.utils.AuthTokenDecoder
import com.mireto.realtimekit.utils.PeerIdGenerator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

internal class MetaController(
    authTokenPayload: AuthTokenDecoder.AuthTokenPayload,
    private val meetingInfo: MeetingInfo,
    private val controllerContainer: IControllerContainer,
    private val peerIdGenerator: PeerIdGenerator,
    private val scope: CoroutineScope,
) : IMetaController {
    /**
     * Both providers are null until setConnectionStateProviders runs and again after clear; the
     * state getters below fall back to defaults while null.
     */
    private var mediaConnectionStateProvider: MediaConnectionStateProvider? = null
    private var socketConnectionStateProvider: SocketConnectionStateProvider? = null
    internal var _meetingState: RtkMeetingState = RtkMeetingState.NotInitialised
    private lateinit var participantInfo: ParticipantInfo
    /**
     * Generated at construction, so peerId is readable before any join; refreshPeerId replaces it.
     */
    private var meetingUserPeerId: String = peerIdGenerator.generate()
    /**
     * Reading before roomUuid or designToken is set throws, as both are lateinit.
     */
    override lateinit var roomUuid: String
    override lateinit var designToken: RtkDesignToken

    override val meetingState: RtkMeetingState
        get() = _meetingState
    override val mediaConnectionState: MediaConnectionState
        get() =
            mediaConnectionStateProvider?.mediaConnectionState ?: MediaConnectionState.createDefault()
    /**
     * With no socket provider this reports DISCONNECTED with zero attempts, so
     * isReconnectionFailure reads false.
     */
    override val socketConnectionState: SocketConnectionState
        get() = socketConnectionStateProvider?.socketConnectionState
            ?: SocketConnectionState(
                socketState = SocketState.DISCONNECTED,
                reconnected = false,
                reconnectionAttempt = 0,
            )

    /**
     * Null until a spotlight controller is set, or while its flow holds no tab.
     */
    internal val selfActiveTab: ActiveTab?
        get() = spotlightController?.spotlitActiveTab?.value

    fun init() {
        // no-op
    }

    private var spotlightController: SpotlightController? = null

    fun setSpotlightController(spotlightController: SpotlightController) {
        this.spotlightController = spotlightController
        // The controller is initialised before its flow is subscribed to.
        this.spotlightController?.init()
        // Each emitted tab goes to handleActiveTabUpdate; the collector lives as long as scope,
        // since clear does not touch it.
        this.spotlightController?.spotlitActiveTab?.onEach {
            handleActiveTabUpdate(it)
        }?.launchIn(scope)
    }

    /**
     * Sets the connection state providers.
     */
    fun setConnectionStateProviders(
        mediaConnectionStateProvider: MediaConnectionStateProvider,
        socketConnectionStateProvider: SocketConnectionStateProvider,
    ) {
        this.mediaConnectionStateProvider = mediaConnectionStateProvider
        this.socketConnectionStateProvider = socketConnectionStateProvider

        // The callbacks capture this controller, so the providers keep a reference to it until
        // clear sets them to null.
        mediaConnectionStateProvider.onTransportConnectionStateChanged = { transport: TransportType,
            connectionState: MediaConnectionState.TransportConnectionState,
            ->
            emitMediaConnectionStateUpdate(transport, connectionState)
        }
        socketConnectionStateProvider.onSocketConnectionStateChanged = {
            emitSocketConnectionStateUpdate(it)
        }
    }

    /**
     * Like isWebinar, isGroupCall and meetingType, this throws
     * UninitializedPropertyAccessException until setParticipantInfo has been called.
     */
    override val displayName: String
        get() = participantInfo.name

    override val authToken: String
        get() = meetingInfo.authToken

    override val peerId: String
        get() = meetingUserPeerId
    /**
     * userId, orgId and meetingId are copied once from the token payload at construction and never
     * change afterwards.
     */
    override val userId: String = authTokenPayload.participantId
    override val orgId: String = authTokenPayload.orgId

    /**
     * Reads "" when MeetingInfo has no title; writes go straight into the shared MeetingInfo.
     */
    override var meetingTitle: String
        get() = meetingInfo.meetingTitle ?: ""
        set(value) {
            meetingInfo.meetingTitle = value
        }

    override val meetingStatedTimestamp: String
        get() = meetingInfo.meetingStartedAt ?: ""

    /**
     * The meetingTitle property setter already compiles to the JVM name setMeetingTitle, so this
     * function needs another JVM name to avoid a signature clash.
     */
    @JvmName("setMeetingTitleValue")
    fun setMeetingTitle(title: String) {
        meetingInfo.meetingTitle = title
    }

    override fun setMeetingStartedTimestamp(timestamp: String) {
        meetingInfo.meetingStartedAt = timestamp
    }

    override val meetingId: String = authTokenPayload.meetingId

    override fun setParticipantInfo(participantInfo: ParticipantInfo) {
        this.participantInfo = participantInfo
    }

    /**
     * Exact, case-sensitive match: a viewType of "webinar" gives false.
     */
    override val isWebinar: Boolean
        get() = participantInfo.presetInfo.config.viewType == "WEBINAR"

    override val isGroupCall: Boolean
        get() = participantInfo.presetInfo.config.viewType == "GROUP_CALL"

    override val meetingConfig: MeetingConfig
        get() = meetingInfo.config

    override val meetingType: RtkMeetingType
        get() = RtkMeetingType.fromViewTypeString(participantInfo.presetInfo.config.viewType)

    /**
     * Callers get the new id back, and later peerId reads return it too.
     */
    override fun refreshPeerId(): String {
        meetingUserPeerId = peerIdGenerator.generate()
        return meetingUserPeerId
    }

    override fun syncTab(
        id: String,
        tabType: ActiveTabType,
    ) {
        RtkLogger.info("RealtimeKitMeta::syncTab::$id for ${tabType::class.simpleName}")
        // The sync runs asynchronously in scope, so this returns before the tab is spotlit; with
        // no spotlight controller only the log line has effect.
        scope.launch {
            spotlightController?.spotlightActiveTab(id, tabType)
        }
    }

    /**
     * Callbacks are unset before the references are dropped, so the providers stop calling into
     * this controller; the state getters then return their defaults again.
     */
    override fun clear() {
        mediaConnectionStateProvider?.onTransportConnectionStateChanged = null
        socketConnectionStateProvider?.onSocketConnectionStateChanged = null
        mediaConnectionStateProvider = null
        socketConnectionStateProvider = null
    }

    /**
     * Null tabs are dropped, and an update is emitted only once the local participant has joined
     * the room and the container holds a meeting; otherwise it is skipped without a trace.
     */
    private fun handleActiveTabUpdate(activeTab: ActiveTab?) {
        activeTab ?: return
        if (controllerContainer.selfController.self.roomJoined) {
            controllerContainer.meeting?.also {
                controllerContainer.eventController.triggerEvent(
                    RtkEventType.OnActiveTabUpdate(
                        activeTab,
                        it,
                    ),
                )
            }
        }
    }

    private fun emitMediaConnectionStateUpdate(
        transportType: TransportType,
        connectionState: MediaConnectionState.TransportConnectionState,
    ) {
        // Only the state and reconnected flag are taken from the transport state, paired with
        // which transport changed.
        val update =
            MediaConnectionUpdate(
                transportType,
                connectionState.state,
                connectionState.reconnected,
            )
        controllerContainer.eventController.triggerEvent(RtkEventType.OnMediaConnectionUpdate(update))
    }

    private fun emitSocketConnectionStateUpdate(socketConnectionState: SocketConnectionState) {
        // The provider's state object is forwarded unchanged.
        controllerContainer.eventController.triggerEvent(
            RtkEventType.OnSocketConnectionUpdate(
                socketConnectionState,
            ),
        )
    }
}
