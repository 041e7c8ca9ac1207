/*
 * Holds payload and type strings; subtype is nullable and has no default, so callers must pass it
 * even when null.
 */
package com.mireto.realtimekit.internal.media.sdp

data class SdpRtcpfb(val payload: String, val type: String, val subtype: String?)
