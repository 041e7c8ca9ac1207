/*
 * Receives JSON messages and file requests coming from an IRtkWebView.
 */
package com.mireto.realtimekit.platform

import kotlinx.serialization.json.JsonObject

interface IRtkWebViewListener {
    fun onWebViewMessage(message: JsonObject)
    fun onFileRequest()
}
