package com.mireto.realtimekit.plugins

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.webkit.WebView

@SuppressLint("ClickableViewAccessibility")
class RtkPluginWebView(context: Context): WebView(context) {
    private var plugin: RtkPlugin? = null

    // Custom touch listeners are only honoured for plugins with full access.
    override fun setOnTouchListener(l: View.OnTouchListener?) {
        val activity = plugin?.config?.accessControl

        // Any other access level, or no plugin set yet, ignores the listener silently.
        if (activity == "FULL_ACCESS") {
            super.setOnTouchListener(l)
        }
    }

    fun setPlugin(rtkPlugin: RtkPlugin) {
        this.plugin = rtkPlugin

        // View-only plugins swallow every touch event.
        if (rtkPlugin.config.accessControl == "VIEW_ONLY") {
            // Bypasses the override above so the swallowing listener is installed regardless of
            // access level.
            super.setOnTouchListener { _, _ -> true }
        }
    }
}
