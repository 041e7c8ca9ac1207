/*
 * Represents one meeting plugin and the web view that shows its page. activate, deactivate and
 * page messages are forwarded asynchronously on pluginsScope to hostMeeting. The host drives local
 * state through enableLocal and disableLocal, which set the active flag and reload or blank the
 * cached web view on the main thread. getPluginView lazily builds the single cached web view, but
 * only while the plugin is active, and sendData, uploadFile and enable/disable reach the page
 * through that cache. After clear drops hostMeeting, forwarded calls do nothing.
 */
package com.mireto.realtimekit.plugins

import android.webkit.WebView
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.platform.IRtkPlatformUtilsProvider
import com.mireto.realtimekit.platform.IRtkWebView
import com.mireto.realtimekit.platform.IRtkWebViewListener
import com.mireto.realtimekit.utils.JsonUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class RtkPlugin internal constructor(
    pluginId: String,
    title: String,
    pluginIcon: String,
    private val pluginUrl: String,
    val permissions: RtkClientPluginPermissions,
    private val selfIdProvider: () -> String,
    internal val platformUtilsProvider: IRtkPlatformUtilsProvider,
    private val pluginsScope: CoroutineScope
) {
    @JvmField val id: String = pluginId

    @JvmField val name: String = title

    @JvmField val icon: String = pluginIcon

    @Deprecated("Renamed to icon", ReplaceWith("icon"), DeprecationLevel.ERROR)
    val picture = icon

    val isActive: Boolean get() = _active

    val enabledBy: String? get() = _enabledBy

    internal var hostMeeting: PluginHostMeeting? = null

    internal val webViews = mutableMapOf<String, IRtkWebView>()

    private var _active = false

    private var _enabledBy: String? = null

    /**
     * Ignores file requests and forwards only messages whose type, with JSON string quotes
     * trimmed, equals the custom-to-parent event id.
     */
    private val webViewListener = object : IRtkWebViewListener {
        override fun onFileRequest() = Unit

        override fun onWebViewMessage(message: JsonObject) {
            val type = message["type"]?.toString()?.trim('"')
            if (type != LocalPluginEvent.CUSTOM_PLUGIN_EVENT_TO_PARENT.id.toString()) {
                return
            }
            pluginsScope.launch {
                hostMeeting?.onPluginMessage(id, PluginMessage(message))
            }
        }
    }

    /**
     * isActive is not changed here; it changes only through enableLocal, so a null return only
     * means the request was queued.
     */
    fun activate(): PluginError? {
        if (!permissions.canActivate) {
            RtkLogger.error("RealtimeKitPlugin.activate::permission denied")
            return PluginError.PermissionDenied(
                "User does have permission to launch plugins. Please allow it in the user’s preset."
            )
        }
        pluginsScope.launch {
            hostMeeting?.activatePlugin(id, false)
        }
        return null
    }

    fun deactivate(): PluginError? {
        // Allowed when the preset permits deactivation or when the current user is the one
        // recorded as having enabled the plugin.
        if (!permissions.canDeactivate && _enabledBy != selfIdProvider()) {
            RtkLogger.error("RealtimeKitPlugin.deactivate::permission denied")
            return PluginError.PermissionDenied(
                "User does have permission to close plugins. Please allow it in the user’s preset."
            )
        }
        pluginsScope.launch {
            hostMeeting?.deactivatePlugin(id)
        }
        return null
    }

    fun getPluginView(): WebView? {
        if (!isActive) {
            return null
        }
        // Under the single default key, the view is created, wired to the listener and pointed at
        // pluginUrl only on the first call after activation; disableLocal drops it, so the next
        // activation builds a fresh one.
        var webview = webViews[KEY_DEFAULT_WEBVIEW]
        if (webview == null) {
            webview = platformUtilsProvider.createWebView()
            RtkLogger.info("RealtimeKitPlugin::setPlugin::$name")
            webview.initializeWebView(this)
            webview.setListener(webViewListener)
            webview.loadURL(pluginUrl)
            webViews[KEY_DEFAULT_WEBVIEW] = webview
        }
        return webview.webView
    }

    private fun removePluginView() {
        webViews.remove(KEY_DEFAULT_WEBVIEW)
    }

    fun uploadFile(file: RtkPluginFile) {
        platformUtilsProvider.platformUtils.runOnMainThread {
            webViews[KEY_DEFAULT_WEBVIEW]?.uploadFile(file)
        }
    }

    fun sendData(eventName: String, data: Any?): PluginError? {
        if (!isActive) {
            return PluginError.NotActive
        }
        pluginsScope.launch {
            // If data cannot be serialized, nothing is sent, although the caller already received
            // null.
            val dataElement = JsonUtils.serializeAny(data) ?: return@launch
            val payload = buildJsonObject {
                put("type", LocalPluginEvent.SEND_DATA.id)
                put("uuid", "")
                putJsonObject("payload") {
                    put("eventName", eventName)
                    put("data", dataElement)
                }
            }
            // WebView calls must run on the main thread; if the view was removed in the meantime,
            // the event is dropped.
            platformUtilsProvider.platformUtils.runOnMainThread {
                webViews[KEY_DEFAULT_WEBVIEW]?.submitEvent(payload)
            }
        }
        return null
    }

    internal fun enableLocal(enabledBy: String) {
        _active = true
        _enabledBy = enabledBy
        // Reloads only an existing view; otherwise getPluginView loads the URL on first use.
        platformUtilsProvider.platformUtils.runOnMainThread {
            webViews[KEY_DEFAULT_WEBVIEW]?.loadURL(pluginUrl)
        }
    }

    internal fun disableLocal() {
        _active = false
        _enabledBy = null
        // The page is blanked and the listener detached before the cached view is removed, all in
        // one main-thread block.
        platformUtilsProvider.platformUtils.runOnMainThread {
            webViews[KEY_DEFAULT_WEBVIEW]?.loadURL(EMPTY_PAGE_URL)
            webViews[KEY_DEFAULT_WEBVIEW]?.removeListener()
            removePluginView()
        }
    }

    internal fun clear() {
        hostMeeting = null
    }

    companion object {
        private const val KEY_DEFAULT_WEBVIEW = "default"

        private const val EMPTY_PAGE_URL = "about:blank"
    }
}
