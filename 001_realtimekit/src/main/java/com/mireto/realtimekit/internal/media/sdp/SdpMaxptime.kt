/*
 * Wraps a Long as a distinct inline type; its value is private.
 */
package com.mireto.realtimekit.internal.media.sdp

@JvmInline
value class SdpMaxptime(private val value: Long)
