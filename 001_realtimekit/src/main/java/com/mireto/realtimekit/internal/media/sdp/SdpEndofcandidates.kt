/*
 * Wraps a string value as its own type; the inner value is private.
 */
package com.mireto.realtimekit.internal.media.sdp

@JvmInline
value class SdpEndofcandidates(private val value: String)
