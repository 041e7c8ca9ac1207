/*
 * Carries the current user's remaining preset-derived flags: display-name editing, hidden and
 * recorder status, spotlight, stage and transcription. Unlike the sibling permission classes, it
 * does not read the preset itself; fromPreset hands the work to a PresetMapper and returns what
 * that mapper produces. The other members give value semantics over all eight constructor fields.
 */
package com.mireto.realtimekit.network.info

import com.mireto.realtimekit.media.MediaPermission
import com.mireto.realtimekit.network.info.mapper.PresetMapper
import com.mireto.realtimekit.network.models.ParticipantPreset

/**
 * Contains miscellaneous permissions of the current user.
 */
class MiscellaneousPermissions(
    val canEditDisplayName: Boolean,
    val isHiddenParticipant: Boolean,
    val isRecorder: Boolean,
    val recorderType: RecorderType,
    val canSpotLight: Boolean,
    val stageEnabled: Boolean,
    val stageAccess: MediaPermission,
    val transcriptionEnabled: Boolean
) {
    companion object {
        /**
         * Public rather than internal, this builds a fresh PresetMapper on every call and then
         * returns that mapper's miscellaneousPermissions property.
         */
        fun fromPreset(preset: ParticipantPreset): MiscellaneousPermissions {
            val mapper = PresetMapper(preset)
            return mapper.miscellaneousPermissions
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MiscellaneousPermissions) return false

        if (canEditDisplayName != other.canEditDisplayName) return false
        if (isHiddenParticipant != other.isHiddenParticipant) return false
        if (isRecorder != other.isRecorder) return false
        // recorderType and stageAccess are compared with their own equals, unlike the Boolean
        // fields around them.
        if (recorderType != other.recorderType) return false
        if (canSpotLight != other.canSpotLight) return false
        if (stageEnabled != other.stageEnabled) return false
        if (stageAccess != other.stageAccess) return false
        if (transcriptionEnabled != other.transcriptionEnabled) return false

        return true
    }

    /**
     * Folds all eight fields in declaration order with the usual 31 multiplier, so objects that
     * are equal under equals always hash alike.
     */
    override fun hashCode(): Int {
        var result = canEditDisplayName.hashCode()
        result = 31 * result + isHiddenParticipant.hashCode()
        result = 31 * result + isRecorder.hashCode()
        result = 31 * result + recorderType.hashCode()
        result = 31 * result + canSpotLight.hashCode()
        result = 31 * result + stageEnabled.hashCode()
        result = 31 * result + stageAccess.hashCode()
        result = 31 * result + transcriptionEnabled.hashCode()
        return result
    }

    override fun toString(): String {
        return "MiscellaneousPermissions(canEditDisplayName=$canEditDisplayName, " +
                "isHiddenParticipant=$isHiddenParticipant, isRecorder=$isRecorder, " +
                "recorderType=$recorderType, canSpotLight=$canSpotLight, " +
                "stageEnabled=$stageEnabled, stageAccess=$stageAccess, " +
                "transcriptionEnabled=$transcriptionEnabled)"
    }
}
