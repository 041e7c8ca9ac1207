/*
 * Serializable config whose accessControl, keyed access_control, defaults to FULL_ACCESS when
 * absent from decoded input.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PluginConfig(
  @SerialName("access_control") val accessControl: String = "FULL_ACCESS",
)
