/*
 * Gives a string value its own inline type and keeps it private.
 */
package com.mireto.realtimekit.internal.media.sdp

@JvmInline
value class SdpExtmapallowmixed(private val value: String)
