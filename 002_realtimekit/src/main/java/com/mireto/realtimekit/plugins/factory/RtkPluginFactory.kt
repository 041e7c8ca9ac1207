/*
 * Builds one RtkPlugin from a plugin's metadata, pairing it with a PluginModel for its network
 * endpoints, a permission config looked up by plugin id, and a coroutine scope of its own. The API
 * client, the kit base URL, the webview provider and the participant's plugin permissions are set
 * once on the factory and reused by every create call.
 */
package com.mireto.realtimekit.plugins.factory

import com.mireto.realtimekit.network.IApiClient
import com.mireto.realtimekit.network.info.PluginPermissions
import com.mireto.realtimekit.network.models.PluginConfig
import com.mireto.realtimekit.platform.IRtkPlatformUtilsProvider
import com.mireto.realtimekit.plugins.PluginModel
import com.mireto.realtimekit.plugins.RtkPlugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.newSingleThreadContext

internal class RtkPluginFactory(
    private val pluginsApi: IApiClient,
    private val realtimeKitBaseUrl: String,
    private val webViewProvider: IRtkPlatformUtilsProvider,
    private val pluginPermissions: PluginPermissions,
) {
    fun create(
        id: String,
        name: String,
        description: String,
        picture: String,
        isPrivate: Boolean,
        staggered: Boolean,
        baseURL: String,
        pluginSocketServer: String,
    ): RtkPlugin {
        // The model receives both the plugin's own base URL and the shared kit base URL, together
        // with the socket server URL passed in by the caller.
        val pluginModel =
            PluginModel(
                pluginId = id,
                pluginBaseURL = baseURL,
                realtimeKitBaseUrl = realtimeKitBaseUrl,
                pluginsApi = pluginsApi,
                socketServerUrl = pluginSocketServer,
            )

        // Plugins without an explicit permission entry get full access
        val config = pluginPermissions.config[id] ?: PluginConfig("FULL_ACCESS")
        // Every call starts a new single-threaded dispatcher, so each plugin built here runs its
        // coroutines on its own thread, separate from the other plugins.
        val scope =
            CoroutineScope(newSingleThreadContext("RealtimeKitPluginScope"))
        // The whole permissions object is passed along as well as the per-plugin config picked
        // above.
        return RtkPlugin(
            id = id,
            name = name,
            description = description,
            picture = picture,
            isPrivate = isPrivate,
            staggered = staggered,
            baseURL = baseURL,
            config = config,
            webViewProvider = webViewProvider,
            pluginModel = pluginModel,
            scope = scope,
            selfPluginsPermissions = pluginPermissions,
        )
    }
}
