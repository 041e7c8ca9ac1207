/*
 * Wraps a string as its own type; the private value is unreadable outside this class.
 */
package com.mireto.realtimekit.internal.media.sdp

@JvmInline
value class SdpIcelite(private val value: String)
