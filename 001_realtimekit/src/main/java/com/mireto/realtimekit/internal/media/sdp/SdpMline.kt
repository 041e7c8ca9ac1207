/*
 * Holds type, port, protocol and payloads; payloads stays one unsplit string.
 */
package com.mireto.realtimekit.internal.media.sdp

data class SdpMline(val type: String, val port: Long, val protocol: String, val payloads: String)
