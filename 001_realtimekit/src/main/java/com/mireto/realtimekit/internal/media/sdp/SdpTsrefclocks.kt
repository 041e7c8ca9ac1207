package com.mireto.realtimekit.internal.media.sdp

/**
 * Timestamp reference clock source.
 */
public data class SdpTsrefclocks(val clksrc: String)
