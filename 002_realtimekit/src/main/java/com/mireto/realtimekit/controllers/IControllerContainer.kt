/*
 * Declares the registry that internal controllers are handed, for example through BaseController,
 * to reach shared state and each other. It exposes the participant and stage models, the store
 * manager, an internal event emitter, and one property per feature controller or service. Members
 * are read-only except the stage controller. The meeting client may be null, and an
 * init-completion flag is exposed.
 */
package com.mireto.realtimekit.controllers

import com.mireto.realtimekit.RealtimeKitClient
import com.mireto.realtimekit.chat.IChatController
import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.events.IEventController
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.featureflag.FeatureFlagService
import com.mireto.realtimekit.host.IHostController
import com.mireto.realtimekit.livestream.ILivestreamController
import com.mireto.realtimekit.media.IPermissionController
import com.mireto.realtimekit.media.IRoomNodeController
import com.mireto.realtimekit.media.sfu.IRtkSfuUtils
import com.mireto.realtimekit.meta.IMetaController
import com.mireto.realtimekit.network.IApiClient
import com.mireto.realtimekit.participants.ParticipantController
import com.mireto.realtimekit.participants.RtkParticipants
import com.mireto.realtimekit.platform.IRtkPlatformUtilsProvider
import com.mireto.realtimekit.plugins.ClientPluginsController
import com.mireto.realtimekit.polls.IPollsController
import com.mireto.realtimekit.recording.IRecordingController
import com.mireto.realtimekit.self.SelfController
import com.mireto.realtimekit.socket.SocketController
import com.mireto.realtimekit.socket.socketservice.SockratesSocketService
import com.mireto.realtimekit.stage.BaseStageController
import com.mireto.realtimekit.stage.RtkStage
import com.mireto.realtimekit.store.RtkStoreManager
import com.mireto.realtimekit.waitingroom.IWaitlistController

internal interface IControllerContainer {
    val participants: RtkParticipants
    val stage: RtkStage
    val stores: RtkStoreManager
    /**
     * Typed to InternalEvents, so only events of that type can be emitted or observed through it.
     */
    val internalEventEmitter: EventEmitter<InternalEvents>

    val chatController: IChatController
    val participantController: ParticipantController
    val pollsController: IPollsController
    val metaController: IMetaController
    val selfController: SelfController
    val roomNodeController: IRoomNodeController
    val hostController: IHostController
    val apiClient: IApiClient
    val socketController: SocketController
    val sockratesSocketService: SockratesSocketService
    val platformUtilsProvider: IRtkPlatformUtilsProvider
    val recordingController: IRecordingController
    val eventController: IEventController
    val permissionController: IPermissionController
    val livestreamController: ILivestreamController
    val waitlistController: IWaitlistController
    val sfuUtils: IRtkSfuUtils
    val pluginsController: ClientPluginsController

    /**
     * The only mutable member, so the stage controller can be swapped after the container exists.
     * Callers should read it at each use instead of keeping a reference, or they may act on a
     * replaced instance.
     */
    var stageController: BaseStageController
    val featureFlagService: FeatureFlagService
    /**
     * Nullable, so code reaching the meeting client through the container must handle its absence,
     * for instance with a safe call.
     */
    val meeting: RealtimeKitClient?

    val isInitCompleted: Boolean
}
