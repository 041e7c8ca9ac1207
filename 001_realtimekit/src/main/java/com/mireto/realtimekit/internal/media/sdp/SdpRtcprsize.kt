/*
 * Wraps a single string as an inline value class, with no parsing or checks.
 */
package com.mireto.realtimekit.internal.media.sdp

@JvmInline
value class SdpRtcprsize(val value: String)
