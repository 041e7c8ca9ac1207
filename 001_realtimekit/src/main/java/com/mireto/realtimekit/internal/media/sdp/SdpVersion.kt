package com.mireto.realtimekit.internal.media.sdp

/**
 * ## Version (`v`)
 *
 * @property value SDP version value
 */
@JvmInline
public value class SdpVersion(public val value: Long)
