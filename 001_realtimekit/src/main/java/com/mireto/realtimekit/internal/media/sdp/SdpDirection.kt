/*
 * Wraps a direction string; the value is private and unreadable outside this class.
 */
package com.mireto.realtimekit.internal.media.sdp

@JvmInline
value class SdpDirection(private val value: String)
