/*
 * Turns the meeting's plugin list response into an RtkPlugins instance backed by a socket-service
 * controller. create suspends until the deferred response arrives. It then drops any ids listed in
 * the v1 config and builds each remaining entry with an RtkPluginFactory set up with the self
 * participant's plugin permissions. The resulting plugins, the socket handler and one room-join
 * adapter go into a SocketServicePluginsController. The same adapter is registered on the internal
 * event emitter, which links internal events to that controller. One single-threaded scope is
 * shared by the controller and the returned RtkPlugins.
 */
package com.mireto.realtimekit.plugins.factory

import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.events.IEventController
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.network.BaseApiService
import com.mireto.realtimekit.network.IApiClient
import com.mireto.realtimekit.network.models.MultiplePluginResponse
import com.mireto.realtimekit.network.models.PluginDataResponse
import com.mireto.realtimekit.participants.RtkParticipants
import com.mireto.realtimekit.platform.IRtkPlatformUtilsProvider
import com.mireto.realtimekit.plugins.PluginChatSender
import com.mireto.realtimekit.plugins.PluginsController
import com.mireto.realtimekit.plugins.PluginsInternalRoomJoinEventAdapter
import com.mireto.realtimekit.plugins.RtkPlugin
import com.mireto.realtimekit.plugins.RtkPlugins
import com.mireto.realtimekit.plugins.socketservice.DefaultPluginsSocketHandler
import com.mireto.realtimekit.plugins.socketservice.SocketServicePluginsController
import com.mireto.realtimekit.self.RtkSelfParticipant
import com.mireto.realtimekit.socket.socketservice.SocketService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.newSingleThreadContext

internal class RtkPluginsFactory(
    private val meetingTitle: String,
    private val meetingId: String,
    private val organizationId: String,
    private val socketService: SocketService,
    private val pluginsApi: IApiClient,
    private val rtkBaseUrl: String,
    private val webViewProvider: IRtkPlatformUtilsProvider,
    private val internalEventsEmitter: EventEmitter<InternalEvents>,
    private val pluginChatSender: PluginChatSender,
    private val rtkParticipants: RtkParticipants,
    private val rtkSelfParticipant: RtkSelfParticipant,
    private val flutterNotifier: IEventController,
    private val deferredPluginResponse: Deferred<MultiplePluginResponse>,
) {
    /**
     * The function suspends on the awaited response. If the deferred completed with an exception,
     * await rethrows it here and no plugins or controller are built.
     */
    suspend fun create(
        pluginSocketServer: String,
        v1PluginsConfig: String,
    ): RtkPlugins {
        // This scope is shared by the controller and RtkPlugins. It is distinct from the
        // per-plugin scopes that RtkPluginFactory creates.
        val scope =
            CoroutineScope(newSingleThreadContext("RtkPlugins"))
        // Comma-separated ids of plugins that are not served through the socket service
        val v1Plugins = v1PluginsConfig.split(',').toSet()
        val getPluginsResponse = deferredPluginResponse.await()
        val getPluginsResponseData = getPluginsResponse.data.plugins

        val rtkPluginFactory =
            RtkPluginFactory(
                pluginsApi,
                rtkBaseUrl,
                webViewProvider,
                rtkSelfParticipant.permissions.plugins,
            )
        val pluginsInternalRoomJoinEventAdapter = PluginsInternalRoomJoinEventAdapter()
        // The handler sends and receives over the meeting's socket service and uses the shared
        // JSON instance from BaseApiService.
        val pluginsSocketHandler = DefaultPluginsSocketHandler(socketService, BaseApiService.json)

        // Only plugins whose ids are absent from the v1 set reach the controller.
        val allPlugins = getSocketServicePluginsFromApiResponse(getPluginsResponseData, v1Plugins, rtkPluginFactory, pluginSocketServer)
        val pluginsController: PluginsController =
            SocketServicePluginsController(
                meetingTitle = meetingTitle,
                meetingId = meetingId,
                organizationId = organizationId,
                pluginsSocketHandler = pluginsSocketHandler,
                pluginChatSender = pluginChatSender,
                rtkParticipants = rtkParticipants,
                rtkSelfParticipant = rtkSelfParticipant,
                scope = scope,
                pluginsInternalRoomJoinEventAdapter = pluginsInternalRoomJoinEventAdapter,
                eventController = flutterNotifier,
                plugins = allPlugins,
            )
        // The adapter is attached only after the controller holding it has been built.
        internalEventsEmitter.addListener(pluginsInternalRoomJoinEventAdapter)
        return RtkPlugins(
            pluginsController = pluginsController,
            scope = scope,
        )
    }

    /**
     * For example, with response ids [x, y] and v1 set {y}, only x is built. With an empty
     * response list, the result is empty.
     */
    private fun getSocketServicePluginsFromApiResponse(
        pluginsResponseData: List<PluginDataResponse>,
        v1Plugins: Set<String>,
        pluginFactory: RtkPluginFactory,
        pluginSocketServer: String,
    ): List<RtkPlugin> {
        val socketServicePluginsResponse = pluginsResponseData.filter { !v1Plugins.contains(it.id) }
        return getRtkPluginsFromApiResponse(socketServicePluginsResponse, pluginFactory, pluginSocketServer)
    }

    private fun getRoomNodePluginsFromApiResponse(
        pluginsResponseData: List<PluginDataResponse>,
        v1Plugins: Set<String>,
        pluginFactory: RtkPluginFactory,
        pluginSocketServer: String,
    ): List<RtkPlugin> {
        val roomNodePluginsResponse = pluginsResponseData.filter { v1Plugins.contains(it.id) }
        return getRtkPluginsFromApiResponse(roomNodePluginsResponse, pluginFactory, pluginSocketServer)
    }

    /**
     * Creates one plugin per response entry, in response order. Duplicate entries produce
     * duplicate plugins, and each plugin gets its own scope from the factory.
     */
    private fun getRtkPluginsFromApiResponse(
        getPluginsApiResponse: List<PluginDataResponse>,
        pluginFactory: RtkPluginFactory,
        pluginSocketServer: String,
    ): List<RtkPlugin> {
        val rtkPlugins = ArrayList<RtkPlugin>()

        getPluginsApiResponse.forEach { pluginData ->
            val plugin =
                pluginFactory.create(
                    pluginData.id,
                    pluginData.name,
                    pluginData.description,
                    pluginData.picture,
                    pluginData.private,
                    pluginData.staggered,
                    pluginData.baseURL,
                    pluginSocketServer,
                )
            rtkPlugins.add(plugin)
        }

        return rtkPlugins
    }
}
