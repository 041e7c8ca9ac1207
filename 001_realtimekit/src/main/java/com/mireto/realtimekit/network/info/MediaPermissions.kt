/*
 * Describes what media the current user may publish. Video comes from a nested VideoPermissions
 * built from the preset, while audio and screenshare are MediaPermission values converted from the
 * preset's canProduce fields. Two derived booleans answer the common publish questions, and
 * equality covers only the three stored fields.
 */
package com.mireto.realtimekit.network.info

import com.mireto.realtimekit.media.MediaPermission
import com.mireto.realtimekit.network.models.ParticipantPreset

/**
 * Contains media permissions of the current user.
 */
class MediaPermissions(
    val video: VideoPermissions,
    val audioPermission: MediaPermission,
    val screenshare: MediaPermission
) {
    companion object {
        internal fun fromPreset(participantPreset: ParticipantPreset): MediaPermissions {
            return MediaPermissions(
                video = VideoPermissions.getVideoPermissionsFrom(participantPreset),
                audioPermission = MediaPermission.valueOf(participantPreset.permissions.media.audio.canProduce),
                screenshare = MediaPermission.valueOf(participantPreset.permissions.media.screenshare.canProduce)
            )
        }
    }

    /**
     * Both flags are computed once at construction and are true only for ALLOWED, so any other
     * MediaPermission value gives false. They stay consistent with equals because the fields they
     * read are immutable.
     */
    val canPublishVideo = video.permission == MediaPermission.ALLOWED
    val canPublishAudio = audioPermission == MediaPermission.ALLOWED

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MediaPermissions) return false

        if (video != other.video) return false
        if (audioPermission != other.audioPermission) return false
        if (screenshare != other.screenshare) return false

        return true
    }

    override fun hashCode(): Int {
        var result = video.hashCode()
        result = 31 * result + audioPermission.hashCode()
        result = 31 * result + screenshare.hashCode()
        return result
    }

    override fun toString(): String {
        return "MediaPermissions(video=$video, audioPermission=$audioPermission, screenshare=$screenshare)"
    }
}
