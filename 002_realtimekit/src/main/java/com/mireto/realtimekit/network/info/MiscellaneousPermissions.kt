/*
 * Holds a participant's non-media permissions: display-name editing, hidden and recorder status,
 * recorder type, spotlight and stage settings. fromPreset leaves all extraction from the preset to
 * PresetMapper, and toMap flattens the values into a string-keyed map.
 */
package com.mireto.realtimekit.network.info

import com.mireto.realtimekit.media.MediaPermission
import com.mireto.realtimekit.network.info.mapper.PresetMapper
import com.mireto.realtimekit.network.models.ParticipantPreset

/**
 * Miscellaneous RealtimeKit Permissions
 *
 * @property canEditDisplayName Whether the participant can edit their display name.
 */
data class MiscellaneousPermissions(
    val canEditDisplayName : Boolean,
    val isHiddenParticipant : Boolean,
    val isRecorder: Boolean,
    val recorderType: RecorderType,
    val canSpotLight : Boolean,
    val stageEnabled : Boolean,
    val stageAccess : MediaPermission
) {
  /**
   * The two enum fields, recorderType and stageAccess, are stored by name, so the map holds
   * strings for them rather than enum values.
   */
  fun toMap(): MutableMap<String, Any> = hashMapOf(
    "canEditDisplayName" to canEditDisplayName,
    "isHiddenParticipant" to isHiddenParticipant,
    "isRecorder" to isRecorder,
    "recorderType" to recorderType.name,
    "canSpotLight" to canSpotLight,
    "stageEnabled" to stageEnabled,
    "stageAccess" to stageAccess.name,
  )

  companion object {
    fun fromPreset(preset: ParticipantPreset): MiscellaneousPermissions {
      val presetMapper = PresetMapper(preset)
      return presetMapper.getMiscellaneousPermissions()
    }
  }
}
