/*
 * Serializable inner object holding the "plugins" array, each entry decoded as PluginDataResponse.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable

@Serializable
internal data class MultiplePluginResponsePlugins(
  val plugins: List<PluginDataResponse>
)
