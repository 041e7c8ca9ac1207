/*
 * Pairs a numeric payload with its config string, compared by value.
 */
package com.mireto.realtimekit.internal.media.sdp

data class SdpFmtp(val payload: Long, val config: String)
