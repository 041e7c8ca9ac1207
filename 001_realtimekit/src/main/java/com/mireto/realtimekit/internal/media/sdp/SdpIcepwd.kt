/*
 * Wraps a string as a distinct inline type; callers cannot read it back.
 */
package com.mireto.realtimekit.internal.media.sdp

@JvmInline
value class SdpIcepwd(private val value: String)
