/*
 * Defines the fixed set of errors a host action can fail with, each an RtkError carrying a numeric
 * code and a message. Every subclass takes both values from HostErrorUtils constants, and toString
 * hands the instance to HostErrorUtils, which names it by its subclass.
 */
package com.mireto.realtimekit.host

import com.mireto.realtimekit.errors.RtkError
import com.mireto.realtimekit.host.HostErrorUtils.ERR_CODE_KICK_PERMISSION_DENIED
import com.mireto.realtimekit.host.HostErrorUtils.ERR_CODE_MUTE_AUDIO_PERMISSION_DENIED
import com.mireto.realtimekit.host.HostErrorUtils.ERR_CODE_MUTE_VIDEO_PERMISSION_DENIED
import com.mireto.realtimekit.host.HostErrorUtils.ERR_CODE_PIN_PERMISSION_DENIED
import com.mireto.realtimekit.host.HostErrorUtils.ERR_DESC_KICK_PERMISSION_DENIED
import com.mireto.realtimekit.host.HostErrorUtils.ERR_DESC_MUTE_AUDIO_PERMISSION_DENIED
import com.mireto.realtimekit.host.HostErrorUtils.ERR_DESC_MUTE_VIDEO_PERMISSION_DENIED
import com.mireto.realtimekit.host.HostErrorUtils.ERR_DESC_PIN_PERMISSION_DENIED

/**
 * The private constructor lets only the nested subclasses create instances, so code and message
 * always come from one of them.
 */
sealed class HostError private constructor(
    override val code: Int,
    override val message: String
) : RtkError {
    class PinPermissionDenied : HostError(
        ERR_CODE_PIN_PERMISSION_DENIED,
        ERR_DESC_PIN_PERMISSION_DENIED
    )

    class MuteVideoPermissionDenied : HostError(
        ERR_CODE_MUTE_VIDEO_PERMISSION_DENIED,
        ERR_DESC_MUTE_VIDEO_PERMISSION_DENIED
    )

    class MuteAudioPermissionDenied : HostError(
        ERR_CODE_MUTE_AUDIO_PERMISSION_DENIED,
        ERR_DESC_MUTE_AUDIO_PERMISSION_DENIED
    )

    /**
     * A null or omitted errorMessage falls back to the default kick description; the code stays
     * 3006 either way.
     */
    class KickPermissionDenied(errorMessage: String? = null) : HostError(
        ERR_CODE_KICK_PERMISSION_DENIED,
        errorMessage ?: ERR_DESC_KICK_PERMISSION_DENIED
    )

    override fun toString(): String = HostErrorUtils.errorToString(this)

}
