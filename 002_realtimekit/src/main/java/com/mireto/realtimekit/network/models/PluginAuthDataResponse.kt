/*
 * Decodes a JSON object that holds a single required token string.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable

@Serializable
data class PluginAuthDataResponse(val token: String)
