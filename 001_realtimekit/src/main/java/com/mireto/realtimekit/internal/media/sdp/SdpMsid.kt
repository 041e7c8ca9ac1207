/*
 * Wraps a string as a distinct inline type; callers cannot read it.
 */
package com.mireto.realtimekit.internal.media.sdp

@JvmInline
value class SdpMsid(private val value: String)
