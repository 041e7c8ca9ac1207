/*
 * Serializable envelope whose only field, data, holds a PluginAuthDataResponse.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable

@Serializable
data class PluginAuthResponse(
  val data: PluginAuthDataResponse,
)
