/*
 * Runs meeting initialisation as a suspend function over a coroutine scope, returning a
 * MeetingError at the first failed step or null once every step has run. It derives the base
 * domain, builds the API client and platform utilities, then fetches participant details and
 * initialises call stats concurrently in the scope while the permission controller is created. The
 * participant data fills the meta controller and supplies the socket host; the socket service is
 * then built, connected and handed to the meeting submodules and the spotlight controller. It ends
 * by emitting a meta update event and a self update.
 */
package com.mireto.realtimekit.controllers

import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.events.RtkEventType
import com.mireto.realtimekit.media.sfu.RtkSfuClient
import com.mireto.realtimekit.meta.MeetingInfo
import com.mireto.realtimekit.network.ApiClient
import com.mireto.realtimekit.network.ApiResult
import com.mireto.realtimekit.network.info.ParticipantInfo
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.socket.socketservice.MediaSocketEventIdProvider
import com.mireto.realtimekit.socket.socketservice.SockratesSocketService
import com.mireto.realtimekit.spotlight.HiveSpotlightController
import com.mireto.realtimekit.utils.Trace

import io.ktor.http.HttpStatusCode

import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

internal class ControllerDoInitClosure2(
    private val meetingInfo: MeetingInfo,
    private val controller: Controller
) : suspend (CoroutineScope) -> MeetingError? {

    override suspend fun invoke(scope: CoroutineScope): MeetingError? {
        val baseDomain = Controller.getBaseDomain(meetingInfo.baseUrl)
        // A blank domain stops init before any client is built or any controller field is set.
        if (baseDomain.isBlank()) {
            RtkLogger.error("Controller.init::invalid base domain::${baseDomain}")
            return MeetingError.InvalidBaseUrl()
        }
        val authToken = controller._metaController.authToken
        val apiClient = ApiClient(
            baseDomain = baseDomain,
            authToken = authToken,
            meetingId = controller._metaController.meetingId
        )
        // Stored on the controller before RtkLogger.init and the call-stats step, both of which
        // read controller._apiClient rather than the local value.
        controller._apiClient = apiClient
        controller._platformUtilsProvider.init(
            selfParticipantProvider = { controller._selfController.self },
            switchCamera = {
                // _sfuUtils is lateinit; the switch is skipped until it has been set
                val sfuUtils = try {
                    controller._sfuUtils
                } catch (e: UninitializedPropertyAccessException) {
                    null
                }
                sfuUtils?.switchCamera(it)
            }
        )
        controller.platformUtilsProvider.platformUtils.listenForCrashes()
        RtkLogger.init(controller._apiClient, controller._metaController, controller._platformUtilsProvider.platformUtils)

        // The participant-details request starts here and runs alongside call-stats setup and
        // permission controller creation; it is awaited only once the permission controller
        // exists.
        val deferredParticipantDetails = scope.async(block = ControllerDoInitDeferredParticipantDetailsClosure2x1(apiClient))

        // The call-stats Deferred is never awaited in this method; it is passed as-is to
        // initMeetingSubmodules, so that step may receive it still pending.
        val deferredCallStats = scope.async(Dispatchers.IO) {
            // A random cookie pairs the begin and end of this async trace section.
            val callStatsTraceCookie = Random.nextInt()
            Trace.beginAsyncSection("initialiseCallStatsClient", callStatsTraceCookie)
            val callStatsInit = controller.initialiseCallStatsClient(baseDomain, controller._apiClient)
            Trace.endAsyncSection("initialiseCallStatsClient", callStatsTraceCookie)
            callStatsInit
        }

        controller._permissionController = controller.createPermissionController()
        val participantDetails = deferredParticipantDetails.await()

        // Success falls through and every Failure returns early: an HttpError with status 401
        // becomes UnauthorisedParticipant, an HttpError with status 500 becomes MeetingInitFailed
        // carrying the message, and any other failure kind becomes MeetingInitFailed with no
        // message.
        when (participantDetails) {
            is ApiResult.Success -> {}
            is ApiResult.Failure -> {
                RtkLogger.error("Controller.init::Failed to get ParticipantInfo::${participantDetails.message}")
                return when (participantDetails) {
                    is ApiResult.Failure.HttpError -> {
                        if (participantDetails.statusCode == HttpStatusCode.Unauthorized.value) {
                            MeetingError.UnauthorisedParticipant()
                        } else {
                            MeetingError.MeetingInitFailed(participantDetails.message)
                        }
                    }
                    else -> {
                        MeetingError.MeetingInitFailed()
                    }
                }
            }
        }

        // Only an explicit false returns here; a null success flag lets init continue.
        if (participantDetails.data.success == false) {
            val errorMessage = participantDetails.data.error?.message ?: "SDK initialization failed: /participant-details API request failed"
            return MeetingError.MeetingInitFailed(errorMessage)
        }

        // A successful response whose data is null throws NullPointerException here instead of
        // returning a MeetingError.
        val mParticipantDetails = participantDetails.data.data!!
        val participantInfo = ParticipantInfo.fromUserData(participantDetails.data)

        RtkLogger.debug("Controller.init::preset::${participantInfo.presetInfo}")
        controller._metaController.designToken = participantInfo.presetInfo.ui
        controller._metaController.participantInfo = participantInfo
        controller._metaController.meetingTitle = mParticipantDetails.meeting.title

        // The socket host is the participant-details base URI with a prefix, e.g. a base URI of
        // "example.com" gives "socket-edge.example.com".
        controller.sockratesSocketService = SockratesSocketService(
            socketEdgeDomain = "socket-edge.${mParticipantDetails.socket.baseUri}",
            peerId = controller._metaController.peerId,
            meetingId = controller._metaController.meetingId,
            authToken = controller._metaController.authToken
        )
        controller.socketController.init()
        // The listener is registered before connect() is called, so it is already attached while
        // the connection is made.
        controller.sockratesSocketService.addConnectionStateListener(ControllerDoInitClosure2x3(controller))

        // Any exception from connect() is logged and turned into a generic MeetingInitFailed, and
        // the later setup steps are not run.
        try {
            val socketConnectionTraceCookie = Random.nextInt()
            Trace.beginAsyncSection("sockratesSocketService.connect", socketConnectionTraceCookie)
            controller.sockratesSocketService.connect()
            Trace.endAsyncSection("sockratesSocketService.connect", socketConnectionTraceCookie)
        } catch (ex: Exception) {
            RtkLogger.error("Controller.init::socket connection failed", ex)
            return MeetingError.MeetingInitFailed("Socket connection failed")
        }

        // Runs only after the socket connected without throwing.
        controller.initMeetingSubmodules(MediaSocketEventIdProvider, participantInfo, deferredCallStats)
        controller.metaController.setSpotlightController(HiveSpotlightController(
            eventIdProvider = MediaSocketEventIdProvider,
            selfController = controller._selfController,
            scope = controller.serialScope,
            sockratesSocketService = controller.sockratesSocketService,
            roomNodeController = controller._roomNodeController
        ))

        // Connection state providers are set only when sfuUtils is an RtkSfuClient; any other
        // value skips this silently.
        val sfuConnectionStateProvider = controller.sfuUtils as? RtkSfuClient
        sfuConnectionStateProvider?.let { mediaConnectionStateProvider ->
            controller.metaController.setConnectionStateProviders(
                mediaConnectionStateProvider = mediaConnectionStateProvider,
                socketConnectionStateProvider = controller.socketController
            )
        }

        // The event carries the title and design token stored from participant details above.
        controller.eventController.triggerEvent(
            RtkEventType.OnMetaUpdate(
                meetingId = controller._metaController.meetingId,
                meetingTitle = controller._metaController.meetingTitle,
                meetingStartedTimestamp = controller._metaController.meetingStatedTimestamp,
                meetingType = controller._metaController.meetingType.name,
                designToken = controller._metaController.designToken
            )
        )
        controller.selfController.emitEvent { onUpdate(controller.selfController.self) }
        // Null signals that initialisation succeeded.
        return null
    }
}
