/*
 * Wraps a string as a distinct inline type; the value stays private.
 */
package com.mireto.realtimekit.internal.media.sdp

@JvmInline
value class SdpMid(private val value: String)
