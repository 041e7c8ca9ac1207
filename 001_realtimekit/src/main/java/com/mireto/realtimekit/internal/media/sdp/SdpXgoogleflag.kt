package com.mireto.realtimekit.internal.media.sdp

/**
 * x-google-flag:conference
 */
@JvmInline public value class SdpXgoogleflag(public val value: String)
