/*
 * Serializable pair of identifiers; meetingId is encoded and decoded under the key roomName, and
 * peerId keeps its own name.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PluginAuthorizationModel(
  @SerialName("roomName") val meetingId: String,
  val peerId: String,
)
