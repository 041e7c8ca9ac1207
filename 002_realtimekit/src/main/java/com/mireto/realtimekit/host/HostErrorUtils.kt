/*
 * Holds the codes and default messages that HostError uses, and extends ErrorStringProvider by
 * mapping each HostError subclass to a display name.
 */
package com.mireto.realtimekit.host

import com.mireto.realtimekit.errors.ErrorStringProvider

object HostErrorUtils : ErrorStringProvider<HostError>() {
    /**
     * Each HostError subclass has its own distinct code.
     */
    const val ERR_CODE_PIN_PERMISSION_DENIED = 3000
    const val ERR_CODE_MUTE_VIDEO_PERMISSION_DENIED = 3002
    const val ERR_CODE_MUTE_AUDIO_PERMISSION_DENIED = 3003
    const val ERR_CODE_KICK_PERMISSION_DENIED = 3006

    const val ERR_DESC_PIN_PERMISSION_DENIED = "Failed to unpin peer"
    const val ERR_DESC_MUTE_VIDEO_PERMISSION_DENIED = "Failed to mute video"
    const val ERR_DESC_MUTE_AUDIO_PERMISSION_DENIED = "Failed to mute audio"
    const val ERR_DESC_KICK_PERMISSION_DENIED = "Failed to kick"

    /**
     * Names are hard-coded strings, so a renamed or added HostError subclass must be updated here;
     * anything unmatched is reported as HostError.
     */
    override fun getErrorClassName(error: HostError): String {
        return when (error) {
            is HostError.PinPermissionDenied -> "PinPermissionDenied"
            is HostError.MuteVideoPermissionDenied -> "MuteVideoPermissionDenied"
            is HostError.MuteAudioPermissionDenied -> "MuteAudioPermissionDenied"
            is HostError.KickPermissionDenied -> "KickPermissionDenied"
            else -> "HostError"
        }
    }
}
