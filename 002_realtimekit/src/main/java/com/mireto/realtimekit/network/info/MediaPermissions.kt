package com.mireto.realtimekit.network.info

import com.mireto.realtimekit.media.MediaPermission
import com.mireto.realtimekit.network.models.ParticipantPreset

/**
 * Represents the media permissions for a user, including audio and video permissions.
 *
 * @property video Video permissions granted to the user
 * @property audioPermission MediaPermission object for audio permission
 * @property screenshare MediaPermission object for screen share permission
 */
data class MediaPermissions(
  val video :VideoPermissions,
  val audioPermission :MediaPermission,
  val screenshare :MediaPermission
) {
  /** Checks if the user has permission to publish video */
  val canPublishVideo :Boolean = video.permission == MediaPermission.ALLOWED

  /** Checks if the user has permission to publish audio */
  val canPublishAudio :Boolean = audioPermission == MediaPermission.ALLOWED

  /**
   * @suppress
   */
  fun toMap () :MutableMap<String, Any> {
    // Audio and screenshare are written as enum names, while video is a nested map from
    // VideoPermissions.
    return hashMapOf(
      "audio" to audioPermission.name,
      "video" to video.toMap(),
      "screenshare" to screenshare.name
    )
  }

  companion object {
    /**
     * MediaPermission.valueOf throws IllegalArgumentException unless the preset string exactly
     * matches a constant name, including case. An unknown audio or screenshare value therefore
     * fails the whole conversion.
     */
    internal fun fromPreset (participantPreset :ParticipantPreset) :MediaPermissions {
      return MediaPermissions(
        VideoPermissions.getVideoPermissionsFrom(participantPreset),
        MediaPermission.valueOf(participantPreset.permissions.media.audio.canProduce),
        MediaPermission.valueOf(participantPreset.permissions.media.screenshare.canProduce)
      )
    }
  }
}
