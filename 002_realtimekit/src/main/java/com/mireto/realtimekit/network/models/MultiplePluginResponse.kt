/*
 * Outer serializable wrapper whose JSON "data" object carries the plugins list.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable

@Serializable
internal data class MultiplePluginResponse(
  val data: MultiplePluginResponsePlugins
)
