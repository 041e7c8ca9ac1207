/*
 * Turns a ParticipantPreset's permission and config strings into a MiscellaneousPermissions value,
 * rebuilt on every read of the property. Strings are parsed as exact enum constant names. Bad
 * recorder or media values fall back to NONE or NOT_ALLOWED. A missing, blank or unknown stage
 * access string is replaced by a summary of the video, audio and screenshare produce permissions.
 */
package com.mireto.realtimekit.network.info.mapper

import com.mireto.realtimekit.media.MediaPermission
import com.mireto.realtimekit.network.info.MiscellaneousPermissions
import com.mireto.realtimekit.network.info.RecorderType
import com.mireto.realtimekit.network.models.ParticipantMediaPreset
import com.mireto.realtimekit.network.models.ParticipantPreset

class PresetMapper(private val preset: ParticipantPreset) {

    val miscellaneousPermissions: MiscellaneousPermissions
        get() {
            // Stage is enabled when the flag is explicitly true (null counts as false) or the view
            // type is exactly "WEBINAR" or "LIVESTREAM", compared case-sensitively.
            val stageEnabled = preset.permissions.stageEnabled == true ||
                preset.config.viewType == "WEBINAR" ||
                preset.config.viewType == "LIVESTREAM"
            // Falls back to the media permissions when no valid stage access is configured
            val stageAccess = preset.permissions.stageAccess?.let {
                getStageAccessFromString(it)
            } ?: evaluateStageAccessUsingMediaPermissions(preset.permissions.media)

            return MiscellaneousPermissions(
                canEditName = preset.permissions.canEditDisplayName,
                hidden = preset.permissions.hiddenParticipant,
                isRecorder = preset.permissions.isRecorder ?: false,
                recorderType = getRecorderType(preset.permissions.recorderType),
                canSpotlight = preset.permissions.canSpotlight ?: false,
                stageEnabled = stageEnabled,
                stageAccess = stageAccess
            )
        }

    /**
     * Collapses the three media permissions into one level: any ALLOWED wins, otherwise any
     * CAN_REQUEST, otherwise NOT_ALLOWED. For example, video NOT_ALLOWED, audio CAN_REQUEST and an
     * unparseable screenshare string give CAN_REQUEST.
     */
    private fun evaluateStageAccessUsingMediaPermissions(mediaPermissions: ParticipantMediaPreset): MediaPermission {
        return mediaPermissions.run {
            val videoPermission = getRtkMediaPermission(video.canProduce)
            val audioPermission = getRtkMediaPermission(audio.canProduce)
            val screenSharePermission = getRtkMediaPermission(screenshare.canProduce)
            if (videoPermission != MediaPermission.ALLOWED && audioPermission != MediaPermission.ALLOWED &&
                screenSharePermission != MediaPermission.ALLOWED
            ) {
                if (videoPermission == MediaPermission.CAN_REQUEST ||
                    audioPermission == MediaPermission.CAN_REQUEST ||
                    screenSharePermission == MediaPermission.CAN_REQUEST
                ) {
                    return MediaPermission.CAN_REQUEST
                }
                return MediaPermission.NOT_ALLOWED
            }
            return MediaPermission.ALLOWED
        }
    }

    private fun getRtkMediaPermission(mediaPermissionString: String): MediaPermission {
        return try {
            // valueOf needs the exact constant name, so a lowercase "allowed" throws and is
            // treated as NOT_ALLOWED.
            MediaPermission.valueOf(mediaPermissionString)
        } catch (e: Exception) {
            MediaPermission.NOT_ALLOWED
        }
    }

    /**
     * Returning null instead of a default makes the caller's elvis fall through to the
     * media-derived level; blank strings take that path without reaching valueOf.
     */
    private fun getStageAccessFromString(stageAccessString: String): MediaPermission? {
        if (stageAccessString.isBlank()) return null
        return try {
            MediaPermission.valueOf(stageAccessString)
        } catch (e: Exception) {
            null
        }
    }

    private fun getRecorderType(recorderTypeString: String): RecorderType {
        return try {
            RecorderType.valueOf(recorderTypeString)
        } catch (e: Exception) {
            RecorderType.NONE
        }
    }
}
