package com.mireto.realtimekit.plugins

import kotlinx.serialization.json.JsonObject

/**
 * A message exchanged with a plugin's web view, as the JSON object the view sent or receives.
 */
data class PluginMessage(val message: JsonObject)
