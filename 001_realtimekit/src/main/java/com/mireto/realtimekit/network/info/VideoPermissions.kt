package com.mireto.realtimekit.network.info

import com.mireto.realtimekit.media.MediaPermission
import com.mireto.realtimekit.network.models.ParticipantPreset
import com.mireto.realtimekit.network.models.VideoConfig
import com.mireto.realtimekit.observability.RtkLogger

/**
 * Video permissions for a user.
 *
 * @property permission Indicates if the user is allowed to produce video.
 * @property quality The quality of the video, like 'vga'.
 * @property frameRate The frame rate for the video.
 * @property simulcast Indicates if simulcast is enabled.
 */
data class VideoPermissions(
    val permission: MediaPermission,
    val quality: String,
    val frameRate: Int,
    val simulcast: Boolean
) {
    companion object
    {
        internal fun getVideoPermissionsFrom(preset: ParticipantPreset) : VideoPermissions
        {
            val config: VideoConfig = preset.config.media.video
            // A canProduce that matches no MediaPermission constant name exactly counts as
            // NOT_ALLOWED, as in the preset mapper.
            val permission = MediaPermission.values().firstOrNull { it.name == preset.permissions.media.video.canProduce }
                ?: MediaPermission.NOT_ALLOWED
            // An empty quality string falls back to "hd".
            val quality = config.quality.ifEmpty { "hd" }
            val simulcast = config.simulcast
            // A positive rate is capped at 120, so 240 becomes 120. Zero or a negative rate logs a
            // warning and uses 30.
            val frameRate = if (config.frameRate > 0) {
                config.frameRate.coerceAtMost(120)
            } else {
                RtkLogger.warn(
                    "getVideoPermissionsFrom: invalid frameRate=${config.frameRate}, falling back to 30"
                )
                30
            }

            return VideoPermissions(permission, quality, frameRate, simulcast)
        }
    }
}
