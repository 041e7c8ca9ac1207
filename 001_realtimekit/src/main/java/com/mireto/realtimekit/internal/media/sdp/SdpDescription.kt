/*
 * Wraps a description string in an inline value class; the string stays private.
 */
package com.mireto.realtimekit.internal.media.sdp

@JvmInline
value class SdpDescription(private val value: String)
