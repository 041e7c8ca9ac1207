/*
 * Pairs a payload string with a Long value; the value is internal, so only this module can read
 * it.
 */
package com.mireto.realtimekit.internal.media.sdp

data class SdpRtcpfbtrrint(val payload: String, internal val value: Long)
