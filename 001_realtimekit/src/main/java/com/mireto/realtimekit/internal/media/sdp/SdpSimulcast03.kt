/*
 * Wraps one string in an inline value class, with no validation of its contents.
 */
package com.mireto.realtimekit.internal.media.sdp

@JvmInline
value class SdpSimulcast03(val value: String)
