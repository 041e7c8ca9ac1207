package com.mireto.realtimekit.internal.media.sdp

/**
 * ## Timing (`t`)
 *
 * Each "t=" line denotes the start and stop time of the session.
 */
public data class SdpTiming(val start: Long, val stop: Long)
