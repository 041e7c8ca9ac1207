package com.mireto.realtimekit.internal.media.sdp

/**
 * ## Timezones (`z`)
 */
@JvmInline
public value class SdpTimezones(public val value: String)
