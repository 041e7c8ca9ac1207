/*
 * Wraps one plugin's metadata and lifecycle: permission checks run at once, while activation,
 * deactivation and data delivery are launched on the given scope and forwarded to the host
 * meeting. The host meeting and file provider are attached through their setters and both are
 * dropped by clear. One web view, kept under a fixed key, is built on the first getPluginView call
 * while the plugin is active. disableLocal blanks that view and discards it, so the next
 * getPluginView call builds a new one.
 */
package com.mireto.realtimekit.plugins

import android.webkit.WebView

import com.mireto.realtimekit.network.info.PluginPermissions
import com.mireto.realtimekit.network.models.PluginConfig
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.platform.IRtkPlatformUtilsProvider
import com.mireto.realtimekit.platform.IRtkWebView
import com.mireto.realtimekit.platform.IRtkWebViewListener
import com.mireto.realtimekit.utils.Result

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

class RtkPlugin(
    @JvmField val id: String,
    @JvmField val name: String,
    @JvmField val description: String,
    @JvmField val picture: String,
    @JvmField val isPrivate: Boolean,
    @JvmField val staggered: Boolean,
    @JvmField val baseURL: String,
    @JvmField val config: PluginConfig,
    private val webViewProvider: IRtkPlatformUtilsProvider,
    private val pluginModel: PluginModel,
    private val scope: CoroutineScope,
    private val selfPluginsPermissions: PluginPermissions
) {

    /**
     * Null before setHostMeeting and after clear; the launched activate and deactivate calls then
     * do nothing.
     */
    internal var hostMeeting: PluginHostMeeting? = null
    private var fileProvider: PluginFileProvider? = null
    private val webViews: MutableMap<String, IRtkWebView> = mutableMapOf()
    /**
     * One listener instance is shared with the web view; each callback is relaunched on the scope
     * instead of being handled inside the callback.
     */
    private val webViewListener = object : IRtkWebViewListener {
        override fun onWebViewMessage(message: JsonObject) {
            scope.launch(block = RtkPluginWebViewListenerOnWebViewMessageClosure1x1(this@RtkPlugin, message))
        }

        override fun onFileRequest() {
            scope.launch {
                fileProvider?.onFileRequest(this@RtkPlugin)
            }
        }
    }

    /**
     * Read from pluginModel on every access, so it reflects enableLocal and disableLocal without a
     * cached copy.
     */
    val isActive: Boolean get() = pluginModel.active
    val enabledBy: String? get() = pluginModel.enabledBy

    internal fun submitMessage(message: PluginMessage) {
        // Android WebView must be driven from the main thread; if no view has been created yet,
        // the message is dropped.
        scope.launch(Dispatchers.Main) {
            webViews[KEY_DEFAULT_WEBVIEW]?.submitEvent(message.message)
        }
    }

    /**
     * A null return only means the request was launched, not that the host meeting accepted it.
     */
    fun activate(): PluginError? {
        if (!selfPluginsPermissions.canLaunch) {
            RtkLogger.error("RealtimeKitPlugin.activate::permission denied")
            return PluginError.PermissionDenied(message = "User does have permission to launch plugins. Please allow it in the user’s preset.")
        }

        scope.launch {
            hostMeeting?.activatePlugin(
                pluginID = id,
                staggered = staggered
            )
        }

        return null
    }

    fun deactivate(): PluginError? {
        if (!selfPluginsPermissions.canClose) {
            RtkLogger.error("RealtimeKitPlugin.deactivate::permission denied")
            return PluginError.PermissionDenied(message = "User does have permission to close plugins. Please allow it in the user’s preset.")
        }

        scope.launch {
            hostMeeting?.deactivatePlugin(
                pluginID = id
            )
        }

        return null
    }

    fun getPluginView(): WebView? {
        // An inactive plugin never creates a view.
        if (!isActive) {
            return null
        }

        var webView = webViews[KEY_DEFAULT_WEBVIEW]
        if (webView == null) {
            webView = webViewProvider.createWebView()

            RtkLogger.info("RealtimeKitPlugin::setPlugin::${name}::${config.accessControl}")
            // The view is initialized and given the listener before any URL loads, so the page's
            // first messages reach the listener.
            webView.initializeWebView(plugin = this)

            webView.setListener(webViewListener)
            // With no URL, a blank view is still stored and reused.
            pluginModel.urlToLoad?.let { url ->
                webView.loadURL(url = url)
            }
            webViews[KEY_DEFAULT_WEBVIEW] = webView
            webView = webViews.getValue(KEY_DEFAULT_WEBVIEW)
        }

        return webView.getWebView()
    }

    private fun removePluginView() {
        webViews.remove(KEY_DEFAULT_WEBVIEW)
    }

    fun uploadFile(file: RtkPluginFile) {
        scope.launch(Dispatchers.Main) {
            webViews[KEY_DEFAULT_WEBVIEW]?.uploadFile(file = file)
        }
    }

    fun sendData(
        eventName: String,
        data: Any?
    ): PluginError? {
        // Only the active flag is checked here; the payload is built later inside the coroutine.
        if (!isActive) {
            return PluginError.NotActive
        }

        scope.launch {
            // If formatting yields null, nothing is sent even though the caller already received
            // null.
            val sendDataPayload = pluginModel.formatSendDataPayload(eventName, data) ?: return@launch
            submitMessage(sendDataPayload)
        }

        return null
    }

    internal suspend fun enableLocal(
        enabledBy: String
    ): Result<Unit, out Exception> {
        return pluginModel.enableLocal(
            enabledBy = enabledBy
        )
    }

    internal suspend fun disableLocal(): Result<Unit, out Exception> {
        val result = pluginModel.disableLocal()

        // The page is blanked on Main before the listener is removed and the view dropped; the
        // pluginModel result is returned either way.
        withContext(Dispatchers.Main) {
            webViews[KEY_DEFAULT_WEBVIEW]?.loadURL(url = EMPTY_PAGE_URL)
        }

        webViews[KEY_DEFAULT_WEBVIEW]?.removeListener()
        removePluginView()

        return result
    }

    internal fun setHostMeeting(hostMeeting: PluginHostMeeting) {
        this.hostMeeting = hostMeeting
    }

    internal fun setFileProvider(fileProvider: PluginFileProvider) {
        this.fileProvider = fileProvider
    }

    /**
     * Web views are left in place; only disableLocal removes them.
     */
    internal fun clear() {
        hostMeeting = null
        fileProvider = null
    }

    companion object {
        private const val KEY_DEFAULT_WEBVIEW = "default"
        private const val EMPTY_PAGE_URL = "about:blank"
    }
}
