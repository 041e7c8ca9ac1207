/*
 * Wraps a string as its own type; its value stays private to this class.
 */
package com.mireto.realtimekit.internal.media.sdp

@JvmInline
value class SdpIceoptions(private val value: String)
