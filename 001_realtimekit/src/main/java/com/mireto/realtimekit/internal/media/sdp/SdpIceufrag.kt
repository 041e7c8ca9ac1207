/*
 * Wraps a string as a distinct inline type; the value is private here.
 */
package com.mireto.realtimekit.internal.media.sdp

@JvmInline
value class SdpIceufrag(private val value: String)
