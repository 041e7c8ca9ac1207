/*
 * Holds one sctpmapNumber, kept as text rather than as a number.
 */
package com.mireto.realtimekit.internal.media.sdp

data class SdpSctpmap(val sctpmapNumber: String)
