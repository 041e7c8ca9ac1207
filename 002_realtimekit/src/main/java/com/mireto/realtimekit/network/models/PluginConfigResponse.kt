/*
 * Holds a plugin's configuration decoded from serialized data: its metadata, files and named
 * views.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable

/**
 * If views or contentScript are missing from the input, they default to an empty map and null;
 * every other field must be present.
 */
@Serializable
internal data class PluginConfigResponse(
  val name: String,
  val pluginId: String,
  val version: String,
  val description: String,
  val author: String?,
  val repository: String?,
  val tags: Array<String>,
  val picture: String,
  val url: String?,
  val files: PluginFiles,
  val views: Map<String, PluginView> = emptyMap(),
  val contentScript: String? = null,
)
