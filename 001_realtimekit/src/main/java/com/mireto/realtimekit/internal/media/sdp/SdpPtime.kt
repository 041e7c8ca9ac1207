/*
 * Wraps one Long in its own type so other Long fields cannot be passed in its place.
 */
package com.mireto.realtimekit.internal.media.sdp

@JvmInline
value class SdpPtime(val value: Long)
