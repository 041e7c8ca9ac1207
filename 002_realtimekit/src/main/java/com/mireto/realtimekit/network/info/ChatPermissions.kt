package com.mireto.realtimekit.network.info

import com.mireto.realtimekit.network.models.ParticipantPreset

/**
 * Represents the chat permissions granted to a user.
 *
 * @property canSend true if the user is allowed to send chat messages
 * @property canSendText true if the user is allowed to send text messages
 * @property canSendFiles true if the user is allowed to send files
 */
data class ChatPermissions(
  val canSend :Boolean,
  val canSendText :Boolean,
  val canSendFiles :Boolean
) {

  /**
   * @suppress
   */
  fun toMap () :MutableMap<String, Any> = hashMapOf("canSendText" to canSendText, "canSendFiles" to canSendFiles)

  /**
   * The map carries canSendText and canSendFiles but not canSend.
   */
  companion object {
    // Only the public chat settings of the preset are read; the preset's text and files flags
    // become canSendText and canSendFiles.
    internal fun fromPreset(participantPreset :ParticipantPreset) :ChatPermissions {
      return ChatPermissions(
        participantPreset.permissions.chat.public.canSend,
        participantPreset.permissions.chat.public.text,
        participantPreset.permissions.chat.public.files
      )
    }
  }
}
