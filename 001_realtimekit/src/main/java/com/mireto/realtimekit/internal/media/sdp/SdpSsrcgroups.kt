/*
 * Holds an SSRC group's semantics token and its SSRC ids as one unsplit string.
 */
package com.mireto.realtimekit.internal.media.sdp

public data class SdpSsrcgroups(val semantics: String, val ssrcs: String)
