/*
 * Turns a ParticipantPreset's raw permission strings into typed values, which callers read through
 * the miscellaneousPermissions getter. Enum names are parsed with valueOf, and a name that does
 * not match falls back to NOT_ALLOWED, RecorderType.NONE or null. Stage access uses the preset's
 * explicit stageAccess value when it parses. Otherwise it is derived from the video, audio and
 * screenshare produce permissions.
 */
package com.mireto.realtimekit.network.info.mapper

import com.mireto.realtimekit.media.MediaPermission
import com.mireto.realtimekit.network.info.MiscellaneousPermissions
import com.mireto.realtimekit.network.info.RecorderType
import com.mireto.realtimekit.network.models.ParticipantMediaPreset
import com.mireto.realtimekit.network.models.ParticipantPreset

class PresetMapper(private val preset: ParticipantPreset) {

    /**
     * Returns the most permissive of the three produce permissions: ALLOWED if any is allowed,
     * else CAN_REQUEST if any can request, else NOT_ALLOWED. For example, video "NOT_ALLOWED",
     * audio "CAN_REQUEST" and an unmatched screenshare string give CAN_REQUEST.
     */
    private fun evaluateStageAccessUsingMediaPermissions(
        mediaPermissions: ParticipantMediaPreset,
    ): MediaPermission {
        val videoPermission = getRtkMediaPermission(mediaPermissions.video.canProduce)
        val audioPermission = getRtkMediaPermission(mediaPermissions.audio.canProduce)
        val screenSharePermission =
            getRtkMediaPermission(mediaPermissions.screenshare.canProduce)

        return if (videoPermission == MediaPermission.ALLOWED ||
            audioPermission == MediaPermission.ALLOWED ||
            screenSharePermission == MediaPermission.ALLOWED
        ) {
            MediaPermission.ALLOWED
        } else if (videoPermission == MediaPermission.CAN_REQUEST ||
            audioPermission == MediaPermission.CAN_REQUEST ||
            screenSharePermission == MediaPermission.CAN_REQUEST
        ) {
            MediaPermission.CAN_REQUEST
        } else {
            MediaPermission.NOT_ALLOWED
        }
    }

    /**
     * valueOf needs an exact, case-sensitive constant name, so any other string, including a
     * lowercase one, counts as NOT_ALLOWED.
     */
    private fun getRtkMediaPermission(mediaPermissionString: String): MediaPermission {
        return try {
            MediaPermission.valueOf(mediaPermissionString)
        } catch (e: Exception) {
            return MediaPermission.NOT_ALLOWED
        }
    }

    /**
     * Returns null instead of a default so the caller can fall back to access derived from the
     * media permissions; blank and unmatched strings both give null.
     */
    private fun getStageAccessFromString(stageAccessString: String): MediaPermission? {
        if (stageAccessString.isBlank()) return null
        return try {
            MediaPermission.valueOf(stageAccessString)
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * An unmatched recorder type string maps to NONE.
     */
    private fun getRecorderType(recorderTypeString: String): RecorderType {
        return try {
            RecorderType.valueOf(recorderTypeString)
        } catch (e: Exception) {
            return RecorderType.NONE
        }
    }

    /**
     * Builds a new MiscellaneousPermissions on every read. A null isRecorder or canSpotlight
     * becomes false. Stage is enabled when stageEnabled is true or the view type is WEBINAR or
     * LIVESTREAM.
     */
    val miscellaneousPermissions: MiscellaneousPermissions
        get() {
            // We need to consider Stage and viewType "WEBINAR" & "LIVESTREAM" for stage enabled
            val videoPermissions = preset.config.viewType == "WEBINAR" || preset.config.viewType == "LIVESTREAM"
            // The media-based fallback for stageAccess runs both when stageAccess is null and when
            // its string does not parse.
            return MiscellaneousPermissions(
                canEditDisplayName = preset.permissions.canEditDisplayName,
                isHiddenParticipant = preset.permissions.hiddenParticipant,
                isRecorder = preset.permissions.isRecorder ?: false,
                recorderType = getRecorderType(preset.permissions.recorderType),
                canSpotLight = preset.permissions.canSpotlight ?: false,
                stageEnabled = preset.permissions.stageEnabled == true || videoPermissions,
                stageAccess = preset.permissions.stageAccess?.let { getStageAccessFromString(it) } ?: evaluateStageAccessUsingMediaPermissions(
                    preset.permissions.media,
                ),
                transcriptionEnabled = preset.permissions.transcriptionEnabled
            )
        }
}
