/*
 * Loads a plugin page into a web view and relays JSON both ways; initializeWebView has to run
 * before loadURL so that scripting, DOM storage, the bridge and the chooser client are in place.
 * The one pending file-chooser callback is state shared by the chrome client and uploadFile.
 */
package com.mireto.realtimekit.platform

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.plugins.RtkPlugin
import com.mireto.realtimekit.plugins.RtkPluginFile
import com.mireto.realtimekit.plugins.RtkPluginWebView
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * A plugin page in a web view: the page posts JSON to the `RtkPluginBridge` object, events go back
 * through `window.postMessage`, and the page's file chooser is answered by [uploadFile].
 */
internal class RtkAndroidWebView(provider: IRtkPlatformUtilsProvider) : IRtkWebView {
    override val webView: RtkPluginWebView = RtkPluginWebView(provider.platformUtils.activity as Context)
    private var listener: IRtkWebViewListener? = null
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun initializeWebView(rtkPlugin: RtkPlugin) {
        webView.setPlugin(rtkPlugin)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.addJavascriptInterface(this, "RtkPluginBridge")
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams,
            ): Boolean {
                // An older chooser that is still waiting is answered with null, so only the newest
                // one waits for uploadFile.
                filePathCallback?.onReceiveValue(null)
                filePathCallback = callback
                listener?.onFileRequest()
                // Returning true tells the web view that the app handles this chooser and will
                // answer the callback.
                return true
            }
        }
    }

    /**
     * Called by page script on a background thread; text that is not a JSON object is logged and
     * dropped.
     */
    @JavascriptInterface
    fun postMessage(message: String) {
        try {
            val json = Json.parseToJsonElement(message).jsonObject
            // The handler runs on the view's thread and reads the listener at that point, so a
            // listener removed in the meantime is not called.
            webView.post { listener?.onWebViewMessage(json) }
        } catch (e: Exception) {
            RtkLogger.warn("RtkAndroidWebView::postMessage::invalid message", e)
        }
    }

    override fun submitEvent(payload: JsonObject) {
        webView.evaluateJavascript("window.postMessage($payload, '*')", null)
    }

    override fun loadURL(url: String) {
        webView.loadUrl(url)
    }

    override fun setListener(listener: IRtkWebViewListener) {
        this.listener = listener
    }

    override fun removeListener() {
        listener = null
    }

    override fun uploadFile(pluginFile: RtkPluginFile) {
        // parseResult gives null for a non-OK result, which cancels the chooser; clearing the
        // field makes a second call do nothing.
        filePathCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(pluginFile.resultCode, pluginFile.data))
        filePathCallback = null
    }
}
