/*
 * True when the audio or the video media permission is ALLOWED; otherwise the setup screen is not
 * allowed.
 */
package com.mireto.realtimekit.self

import com.mireto.realtimekit.media.MediaPermission

internal val RtkSelfParticipant.isSetupScreenAllowed: Boolean
    get() = permissions.media.audioPermission == MediaPermission.ALLOWED ||
        permissions.media.video.permission == MediaPermission.ALLOWED
