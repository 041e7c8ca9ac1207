/*
 * Wraps a single string in a type-safe, private, inline value.
 */
package com.mireto.realtimekit.internal.media.sdp

@JvmInline
value class SdpControl(private val value: String)
