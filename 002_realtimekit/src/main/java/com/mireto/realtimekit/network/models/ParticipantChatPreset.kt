/*
 * Serializable pair of chat presets, decoded from the JSON keys "public" and "private" fixed by
 * SerialName.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ParticipantChatPreset(
  @SerialName("public")
  val public: PublicChatPreset,

  @SerialName("private")
  val private: PrivateChatPreset
)
