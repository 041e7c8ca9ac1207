/*
 * Wraps a string as a distinct inline type, keeping its value private.
 */
package com.mireto.realtimekit.internal.media.sdp

@JvmInline
value class SdpInvalid(private val value: String)
