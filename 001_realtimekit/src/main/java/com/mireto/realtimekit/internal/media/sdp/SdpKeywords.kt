/*
 * Wraps a string as a distinct inline type; no outside getter exists.
 */
package com.mireto.realtimekit.internal.media.sdp

@JvmInline
value class SdpKeywords(private val value: String)
