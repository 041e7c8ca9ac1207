/*
 * Declares a plugin-hosting wrapper around an Android WebView: it is set up with an RtkPlugin,
 * loads URLs, takes JSON events in, reports to one listener and uploads files.
 */
package com.mireto.realtimekit.platform

import android.webkit.WebView
import com.mireto.realtimekit.plugins.RtkPlugin
import com.mireto.realtimekit.plugins.RtkPluginFile
import kotlinx.serialization.json.JsonObject

interface IRtkWebView {
    fun submitEvent(payload: JsonObject)
    fun initializeWebView(rtkPlugin: RtkPlugin)

    fun loadURL(url: String)
    val webView: WebView
    fun setListener(listener: IRtkWebViewListener)
    fun removeListener()

    fun uploadFile(pluginFile: RtkPluginFile)
}
