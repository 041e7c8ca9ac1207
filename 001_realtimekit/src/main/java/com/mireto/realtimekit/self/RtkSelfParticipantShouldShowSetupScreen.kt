package com.mireto.realtimekit.self

import com.mireto.realtimekit.media.MediaPermission

/**
 * Returns `true` if the meeting setup screen should be displayed for the local participant,
 * based on their current audio and video permissions.
 */
internal suspend fun RtkSelfParticipant.shouldShowSetupScreenResult(): Boolean
    = permissions.media.audioPermission == MediaPermission.ALLOWED || permissions.media.video.permission == MediaPermission.ALLOWED
