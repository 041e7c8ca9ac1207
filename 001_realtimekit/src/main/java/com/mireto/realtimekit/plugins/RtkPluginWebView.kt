/*
 * Android WebView subclass built from a Context, with the ClickableViewAccessibility lint check
 * suppressed.
 */
package com.mireto.realtimekit.plugins

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView

@SuppressLint("ClickableViewAccessibility")
class RtkPluginWebView(
    context: Context,
) : WebView(context) {

    fun setPlugin(rtkPlugin: RtkPlugin) {
    }
}
