/*
 * Wraps a Long framerate as its own type, kept private and inlined.
 */
package com.mireto.realtimekit.internal.media.sdp

@JvmInline
value class SdpFramerate(private val value: Long)
