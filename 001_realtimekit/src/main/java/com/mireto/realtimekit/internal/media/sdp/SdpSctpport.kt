/*
 * Wraps one Long value that only code inside this module can read.
 */
package com.mireto.realtimekit.internal.media.sdp

data class SdpSctpport(internal val value: Long)
