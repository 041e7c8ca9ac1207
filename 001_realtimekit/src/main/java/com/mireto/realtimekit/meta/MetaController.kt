/*
 * Holds one meeting's session metadata and turns lower-level signals into SDK events.
 * Organisation, meeting and user ids are fixed from the decoded auth token at construction, while
 * title and start time live in the shared MeetingInfo object. setConnectionStateProviders installs
 * callbacks that forward each media transport or socket state change to the event controller, and
 * clear removes them again. setSpotlightController collects the spotlit tab flow on the given
 * scope and raises an active-tab event only once roomJoined is true. participantInfo must be
 * assigned before displayName, isWebinar, isGroupCall or meetingType are read, since it is
 * lateinit.
 */
package com.mireto.realtimekit.meta

import com.mireto.realtimekit.RealtimeKitClient
import com.mireto.realtimekit.events.IEventController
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
    private val eventController: IEventController,
    private val meeting: RealtimeKitClient?,
    private val peerIdGenerator: PeerIdGenerator,
    private val scope: CoroutineScope
) : IMetaController {

    private var mediaConnectionStateProvider: MediaConnectionStateProvider? = null
    private var socketConnectionStateProvider: SocketConnectionStateProvider? = null
    override var roomJoined: Boolean = false

    override var socketJoined: Boolean = false

    internal var _meetingState: RtkMeetingState = RtkMeetingState.NotInitialised

    override lateinit var participantInfo: ParticipantInfo
    /**
     * Generated once at construction; refreshPeerId replaces it, so peerId always returns the most
     * recently generated id.
     */
    private var meetingUserPeerId: String = peerIdGenerator.generate()
    /**
     * Reading before roomUuid or designToken is set throws, as both are lateinit.
     */
    override lateinit var roomUuid: String

    override lateinit var designToken: RtkDesignToken

    private var spotlightController: SpotlightController? = null

    /**
     * Copied from the token payload at construction, which is not kept as a property, so these ids
     * stay fixed for this controller's lifetime.
     */
    private val _organisationId: String = authTokenPayload.orgId
    private val _meetingId: String = authTokenPayload.meetingId
    private val _userId: String = authTokenPayload.participantId

    fun init() {
    }

    fun setSpotlightController(spotlightController: SpotlightController) {
        this.spotlightController = spotlightController
        spotlightController.init()

        spotlightController.spotlitActiveTab
            .onEach { newActiveTab ->
                handleActiveTabUpdate(newActiveTab)
            }
            .launchIn(scope)
    }

    fun setConnectionStateProviders(
        mediaConnectionStateProvider: MediaConnectionStateProvider,
        socketConnectionStateProvider: SocketConnectionStateProvider
    ) {
        this.mediaConnectionStateProvider = mediaConnectionStateProvider
        this.socketConnectionStateProvider = socketConnectionStateProvider

        // Overwrites any callback already set on these providers; the lambdas keep a reference to
        // this controller until clear sets them to null.
        mediaConnectionStateProvider.onTransportConnectionStateChanged = { transportType, stateInfo ->
            emitMediaConnectionStateUpdate(transportType, stateInfo)
        }

        socketConnectionStateProvider.onSocketConnectionStateChanged = { stateInfo ->
            emitSocketConnectionStateUpdate(stateInfo)
        }
    }

    override val meetingState: RtkMeetingState
        get() = _meetingState

    /**
     * Before providers are set, or after clear, reads fall back to defaults; for the socket that
     * is DISCONNECTED, not reconnected, zero attempts.
     */
    override val mediaConnectionState: MediaConnectionState
        get() = mediaConnectionStateProvider?.mediaConnectionState ?: MediaConnectionState.createDefault()

    override val socketConnectionState: SocketConnectionState
        get() = socketConnectionStateProvider?.socketConnectionState
            ?: SocketConnectionState(
                socketState = SocketState.DISCONNECTED,
                reconnected = false,
                reconnectionAttempt = 0
            )

    override val displayName: String
        get() = participantInfo.name

    override val authToken: String
        get() = meetingInfo.authToken

    override val peerId: String
        get() = meetingUserPeerId

    override val userId: String
        get() = _userId

    override val orgId: String
        get() = _organisationId

    /**
     * A null title reads as the empty string; setting writes through to MeetingInfo, so RtkMeta
     * sees the new title too.
     */
    override var meetingTitle: String
        get() = meetingInfo.meetingTitle ?: ""
        set(title) {
            meetingInfo.meetingTitle = title
        }

    override fun setMeetingStartedTimestamp(timestamp: String) {
        meetingInfo.meetingStartedAt = timestamp
    }

    override val meetingStatedTimestamp: String
        get() = meetingInfo.meetingStartedAt ?: ""

    override val meetingId: String
        get() = _meetingId

    internal val selfActiveTab: ActiveTab?
        get() = spotlightController?.spotlitActiveTab?.value

    /**
     * Exact, case-sensitive string match, so a viewType of "webinar" in lower case yields false.
     */
    override val isWebinar: Boolean
        get() = participantInfo.presetInfo.config.viewType == "WEBINAR"

    override val isGroupCall: Boolean
        get() = participantInfo.presetInfo.config.viewType == "GROUP_CALL"

    override val meetingConfig: MeetingConfig
        get() = meetingInfo.config

    /**
     * Built from the same viewType string as isWebinar and isGroupCall; each read goes through
     * participantInfo.
     */
    override val meetingType: RtkMeetingType
        get() = RtkMeetingType.fromViewTypeString(participantInfo.presetInfo.config.viewType)


    override fun refreshPeerId(): String {
        val newPeerId = peerIdGenerator.generate()
        meetingUserPeerId = newPeerId
        return newPeerId
    }

    override fun syncTab(id: String, tabType: ActiveTabType) {
        RtkLogger.info("RealtimeKitMeta::syncTab::$id for ${tabType::class.simpleName}")
        // The spotlight call runs in a coroutine, so syncTab returns at once; with no spotlight
        // controller set, the launched block does nothing.
        scope.launch {
            spotlightController?.spotlightActiveTab(id, tabType)
        }
    }

    override fun clear() {
        // Detaching callbacks before dropping references stops providers that outlive this
        // controller from emitting events through it.
        mediaConnectionStateProvider?.onTransportConnectionStateChanged = null
        socketConnectionStateProvider?.onSocketConnectionStateChanged = null
        mediaConnectionStateProvider = null
        socketConnectionStateProvider = null
    }

    private fun handleActiveTabUpdate(activeTab: ActiveTab?) {
        // Null tabs are ignored, and non-null ones are dropped rather than queued until roomJoined
        // is true; a null meeting also suppresses the event.
        if (activeTab == null) return
        if (roomJoined) {
            meeting?.let { eventController.triggerEvent(RtkEventType.OnActiveTabUpdate(activeTab, it)) }
        }
    }

    private fun emitMediaConnectionStateUpdate(
        transportType: TransportType,
        stateInfo: MediaConnectionState.TransportConnectionState
    ) {
        // Only the state and reconnected fields are passed on, tagged with the transport type
        // whose connection changed.
        val mediaConnectionUpdate = MediaConnectionUpdate(
            transport = transportType,
            state = stateInfo.state,
            reconnected = stateInfo.reconnected
        )
        eventController.triggerEvent(RtkEventType.OnMediaConnectionUpdate(mediaConnectionUpdate))
    }

    private fun emitSocketConnectionStateUpdate(stateInfo: SocketConnectionState) {
        eventController.triggerEvent(RtkEventType.OnSocketConnectionUpdate(stateInfo))
    }
}
