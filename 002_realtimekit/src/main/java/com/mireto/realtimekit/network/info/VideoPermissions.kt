/*
 * Holds a participant's video permission together with quality and frame rate settings. It
 * resolves the permission from a preset and exposes everything as a map.
 */
package com.mireto.realtimekit.network.info

import com.mireto.realtimekit.media.MediaPermission
import com.mireto.realtimekit.network.models.ParticipantPreset

data class VideoPermissions(
    val permission: MediaPermission,
    val quality: String,
    val frameRate: Int
){
    /**
     * The permission is stored by its enum name, so the map holds two strings and an Int.
     */
    fun toMap(): Map<String, Any> {
        return hashMapOf(
            "permission" to permission.name,
            "quality" to quality,
            "frameRate" to frameRate
        )
    }

    companion object {
        internal fun getVideoPermissionsFrom(participantPreset: ParticipantPreset): VideoPermissions {

            // Picks the enum constant whose name exactly equals the preset's canProduce value, and
            // falls back to NOT_ALLOWED when none matches. Quality and frame rate are fixed here
            // and not read from the preset.
            return VideoPermissions(
                MediaPermission.values().firstOrNull { it.name == participantPreset.permissions.media.video.canProduce }
                    ?: MediaPermission.NOT_ALLOWED,
                quality = "720p",
                frameRate = 30
            )
        }
    }
}
