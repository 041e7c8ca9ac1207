/*
 * Wraps one string in an inline value class, usually a plain String at runtime.
 */
package com.mireto.realtimekit.internal.media.sdp

@JvmInline
value class SdpRtcpmux(val value: String)
